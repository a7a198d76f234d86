package com.calreza.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun PrivacyPolicyDialog(onDismissRequest: () -> Unit) {
  AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = { TextButton(onClick = onDismissRequest) { Text("OK") } },
    title = { Text("Privacy Policy") },
    text = { Text("This app does not collect personal data. Any data processing is optional and opt-in.") },
  )
}
