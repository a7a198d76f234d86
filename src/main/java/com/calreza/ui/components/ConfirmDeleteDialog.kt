/*
 * Builds a confirmation dialog for deletions whose Delete button is drawn in the theme's error
 * colour.
 */
package com.calreza.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.calreza.R
import com.calreza.ui.TestTags

/**
 * Asks before deleting something: shows [message] (under an optional [title]) with a Delete
 * button, tagged [TestTags.CONFIRM_DELETE_BUTTON], and a Cancel button.
 */
@Composable
fun ConfirmDeleteDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
) {
    // Back, a tap outside and Cancel all call onDismiss. Neither button closes the dialog by
    // itself, so the caller must stop showing it in onConfirm and in onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = if (title != null) { { Text(title) } } else null,
        text = { Text(message) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag(TestTags.CONFIRM_DELETE_BUTTON),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                // The label is a string resource, so it follows the app's language. The error
                // colour set above marks the action as destructive.
                Text(stringResource(R.string.action_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}
