/*
 * Shows the privacy policy as an AlertDialog. Its OK button and an outside dismiss both call
 * onDismissRequest, so the caller decides whether the dialog stays shown. All body text comes from
 * string resources laid out in a scrollable column.
 */
package com.calreza.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.R

@Composable
fun PrivacyPolicyDialog(onDismissRequest: () -> Unit) {
  // With no dismissButton, OK is the only action. Vertical scrolling keeps long localized lists
  // reachable within the dialog's bounded height.
  AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = { TextButton(onClick = onDismissRequest) { Text(stringResource(R.string.action_ok)) } },
    title = { Text(stringResource(R.string.settings_privacy)) },
    text = {
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // The description comes first, then two sections, each a titleSmall heading followed by
        // its list string. Every entry is separated by 8.dp spacing.
        Text(stringResource(R.string.settings_privacy_description))
        Text(stringResource(R.string.settings_privacy_captured_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.settings_privacy_captured_list))
        Text(stringResource(R.string.settings_privacy_never_captured_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.settings_privacy_never_captured_list))
      }
    },
  )
}
