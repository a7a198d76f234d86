/*
 * Lists the device fields from ReportBugState in a dialog, with one switch that decides whether
 * they go into the report. The dialog keeps no state of its own: every value comes from state, and
 * every change goes out through the two callbacks.
 */
package com.calreza.ui.reportbug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.R

/**
 * Shows the device details that go with a report and the switch that
 * includes or leaves them out.
 */
@Composable
fun DeviceInfoDialog(
    state: ReportBugState,
    onIncludeChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing by an outside tap or back, and pressing the OK button, all call onDismiss. The
    // test tags here are string literals, not TestTags constants, so tests must match them
    // exactly.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("report_bug_device_info_dialog"),
        title = { Text(stringResource(R.string.report_bug_device_info_payload)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DeviceInfoRow(stringResource(R.string.report_bug_app_version), state.appVersion)
                DeviceInfoRow(stringResource(R.string.report_bug_android_version), state.androidVersion)
                DeviceInfoRow(stringResource(R.string.report_bug_locale), state.locale)
                DeviceInfoRow(stringResource(R.string.report_bug_device_model), state.deviceModel)
                // vaultConfigured is shown through toString, so it reads as true or false,
                // untranslated.
                DeviceInfoRow(
                    stringResource(R.string.report_bug_vault_configured),
                    state.vaultConfigured.toString(),
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) takes the free width, so the switch sits at the row's end.
                    Text(
                        text = stringResource(R.string.report_bug_include_device_info),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // The switch shows only state.includeDeviceInfo, so it moves only after the
                    // caller updates the state from onIncludeChange. It is disabled while
                    // state.isSubmitting.
                    Switch(
                        checked = state.includeDeviceInfo,
                        onCheckedChange = onIncludeChange,
                        enabled = !state.isSubmitting,
                        modifier = Modifier.testTag("report_bug_device_info_toggle"),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // OK only dismisses. A switch change is already applied through onIncludeChange as
                // soon as it is toggled, so there is nothing to confirm.
                Text(stringResource(R.string.action_ok))
            }
        },
    )
}

/** One device field: its label above its value. */
@Composable
private fun DeviceInfoRow(label: String, value: String) {
    Column {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}
