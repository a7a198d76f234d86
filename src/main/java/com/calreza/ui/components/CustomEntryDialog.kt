package com.calreza.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.calreza.R

/**
 * Asks for a value that a picker's list lacks (a make, a currency). The text is cut at
 * [maxLength] when given, with a counter; Confirm hands the trimmed text to [onConfirm] and is
 * disabled while the text is blank.
 */
@Composable
internal fun CustomEntryDialog(
    title: String,
    label: String,
    fieldTag: String,
    maxLength: Int?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by rememberSaveable { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = if (maxLength != null) it.take(maxLength) else it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(fieldTag),
                label = { Text(label) },
                supportingText = maxLength?.let { max -> { Text("${text.length} / $max") } },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text.trim()) },
                enabled = text.isNotBlank(),
            ) {
                Text(stringResource(R.string.action_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}
