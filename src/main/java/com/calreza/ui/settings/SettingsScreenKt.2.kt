package com.calreza.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.R
import com.calreza.data.preferences.DebugBillingOverrideMode

/**
 * Debug card content: the radio options for each billing override mode, the simulate and reset
 * buttons, and the crash reporting section with its confirmation dialog.
 */
@Composable
internal fun ColumnScope.billingOverrideCardContent(
    viewModel: SettingsViewModel,
    state: androidx.compose.runtime.State<SettingsState>,
    showCrashConfirmation: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        // Debug billing override section
        Text(
            text = stringResource(R.string.settings_billing_override_title),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )

        // List order sets display order; NONE is the entry that keeps real billing, with no
        // override.
        val options = listOf(
            DebugBillingOverrideMode.NONE to stringResource(R.string.settings_billing_override_real),
            DebugBillingOverrideMode.FORCE_FREE to stringResource(R.string.settings_billing_override_free),
            DebugBillingOverrideMode.FORCE_PREMIUM to stringResource(R.string.settings_billing_override_premium),
            DebugBillingOverrideMode.FORCE_PENDING to stringResource(R.string.settings_billing_override_pending),
        )

        // The row and its radio button send the same event, so tapping either selects the mode.
        // The radio does not change on its own; it shows the new mode only after the view model
        // updates debugOverrideMode.
        options.forEach { (mode, label) ->
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.onEvent(SettingsEvent.SetDebugOverride(mode)) }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Selection is an equality check against state, so exactly one radio is checked
                // when the current mode is one of the four listed, and none otherwise.
                RadioButton(
                    selected = state.value.debugOverrideMode == mode,
                    onClick = { viewModel.onEvent(SettingsEvent.SetDebugOverride(mode)) }
                )
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Simulate and reset buttons
        TextButton(
            onClick = { viewModel.onEvent(SettingsEvent.SimulatePurchaseSuccess) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
        ) {
            Text("Simulate Purchase Success")
        }
        TextButton(
            onClick = { viewModel.onEvent(SettingsEvent.ResetBillingState) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
        ) {
            Text("Reset Billing State")
        }

        // Crash reporting section
        Text(
            text = stringResource(R.string.settings_crash_reporting_dev_title),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )
        // The caller owns this flag, and dismiss, cancel and confirm all set it back to false.
        if (showCrashConfirmation.value) {
            // The flag is cleared before the throw, so the caller's state is not left true by the
            // confirm path; the uncaught exception then propagates out of the click handler.
            AlertDialog(
                onDismissRequest = { showCrashConfirmation.value = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showCrashConfirmation.value = false
                            throw RuntimeException("GK_Catcher test crash from Settings")
                        }
                    ) { Text("Crash Now", color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = {
                    TextButton(onClick = { showCrashConfirmation.value = false }) {
                        Text("Cancel")
                    }
                },
                title = { Text("Test Crash") },
                text = { Text("Intentionally crash the app to verify Firebase Crashlytics is receiving reports. Only use this on a debug build.") },
            )
        }
        // This button only opens the dialog, so a crash always needs a second confirming tap.
        OutlinedButton(
            onClick = { showCrashConfirmation.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
        ) {
            Text(
                "Test Crash (Debug only)",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
