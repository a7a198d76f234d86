package com.calreza.ui.settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.R

// This part of the settings screen file holds the composable pieces for the currency text,
// the dark-mode star icon row, the restore progress indicator, the crash test buttons,
// the crash reporting switch, the file picker row and the version line.
// Members declared in other parts and used here:
//   private fun SettingIcon(icon: ImageVector, containerColor: Color, tint: Color)
//   private fun settingsScreenLambda0(state: State<SettingsState>): SettingsState
//   private fun settingsScreenLambda13(showCrashConfirmation: MutableState<Boolean>, value: Boolean)
//   private fun settingsScreenLambda38_0_0_0(state: State<SettingsState>)
//   private fun settingsScreenLambda38_0_0_1(folderPicker: ManagedActivityResultLauncher<*, *>, state: State<SettingsState>)

@Composable
private fun settingsScreenLambda38_0_3_1(state: State<SettingsState>) {
            Text(text = settingsScreenLambda0(state).defaultCurrency)
        }

@Composable
private fun settingsScreenLambda38_0_5_0(isDark: Boolean) {
            // Dark theme uses tertiary at 40% alpha with an onSurface tint. Light theme uses solid
            // tertiary with onTertiary, so the star keeps contrast in both themes.
            SettingIcon(
                icon = Icons.Default.Star,
                containerColor = if (isDark) MaterialTheme.colorScheme.tertiary.copy(alpha = 0.4f) else MaterialTheme.colorScheme.tertiary,
                tint = if (isDark) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onTertiary,
            )
        }

@Composable
private fun settingsScreenLambda38_0_6_1(state: State<SettingsState>) {
            // The spinner appears only while a purchase restore is in progress. At 24dp it fits
            // the trailing slot of the row.
            if (settingsScreenLambda0(state).isRestoringPurchases) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }

@Composable
private fun settingsScreenLambda38_0_7_0_4(showCrashConfirmation: MutableState<Boolean>) {
                // Dismissal is requested before the throw because nothing after the throw runs.
                // The exception leaves the click handler on purpose to crash the app on demand.
                TextButton(
                    onClick = {
                        settingsScreenLambda13(showCrashConfirmation, false)
                        throw RuntimeException("Brightfold dev test crash")
                    },
                ) { Text(stringResource(R.string.settings_test_crash_confirm)) }
            }

@Composable
private fun settingsScreenLambda38_0_7_0_5(showCrashConfirmation: MutableState<Boolean>) {
                // Cancel only closes the confirmation and throws nothing.
                TextButton(onClick = { settingsScreenLambda13(showCrashConfirmation, false) }) {
                    Text(stringResource(R.string.settings_test_crash_cancel))
                }
            }

@Composable
private fun settingsScreenLambda38_0_8_0_0(viewModel: SettingsViewModel, state: State<SettingsState>) {
        // The switch reflects state and never flips locally. A toggle only sends the event, so the
        // checked value changes once the view model updates the state.
        Switch(
            checked = settingsScreenLambda0(state).crashReportingEnabled,
            onCheckedChange = { viewModel.onEvent(SettingsEvent.CrashReportingToggled(it)) },
            modifier = Modifier.testTag("settings_crash_reporting_toggle"),
        )
    }

@Composable
private fun settingsScreenLambda38_0_11_0(state: State<SettingsState>) {
            // appVersion is passed as the format argument of the version string.
            Text(
                text = stringResource(R.string.settings_version, settingsScreenLambda0(state).appVersion),
            )
        }

@Composable
private fun ColumnScope.settingsScreenLambda38_0_0(state: State<SettingsState>, folderPicker: ManagedActivityResultLauncher<*, *>) {
        // The supporting and trailing slots both read the current state. The trailing slot also
        // receives the folder picker launcher.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_file_location)) },
            supportingContent = { settingsScreenLambda38_0_0_0(state) },
            leadingContent = {
                SettingIcon(
                    icon = Icons.Default.Folder,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            },
            trailingContent = {
                settingsScreenLambda38_0_0_1(folderPicker, state)
            },
        )
    }

@Composable
private fun ColumnScope.settingsScreenLambda38_0_1(viewModel: SettingsViewModel) {
        // The whole row is the click target and forwards OpenFileManager to the view model.
        // tertiaryContainer keeps it visually apart from the file location row, which uses
        // secondaryContainer.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_open_file_manager)) },
            modifier = Modifier.clickable(onClick = { viewModel.onEvent(SettingsEvent.OpenFileManager) }),
            supportingContent = { Text(stringResource(R.string.settings_open_file_manager_subtitle)) },
            leadingContent = {
                SettingIcon(
                    icon = Icons.Default.Folder,
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    tint = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            },
        )
    }
