package com.calreza.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import com.calreza.R
import com.calreza.data.model.OdometerUnit
import com.calreza.ui.components.TopBarBackButton
import com.calreza.util.VaultPathHelper

// Settings dialogs, the section header and icon composables,
// and the event callbacks and sub-screen content used by the settings screen.

@Composable
private fun OdometerUnitDialog(current: OdometerUnit, onSelect: (OdometerUnit) -> Unit, onDismiss: () -> Unit) {
    // There is no confirm action because tapping a unit applies it at once through onSelect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(R.string.settings_odometer_unit)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Both `when` blocks are exhaustive, so a new OdometerUnit entry will not compile
                // until it has a label and a test tag.
                OdometerUnit.entries.forEach { unit ->
                    val label = when (unit) {
                        OdometerUnit.KILOMETERS -> stringResource(R.string.settings_odometer_unit_km)
                        OdometerUnit.MILES -> stringResource(R.string.settings_odometer_unit_mi)
                    }
                    // Test tags are fixed strings, so UI tests do not depend on the localized
                    // labels.
                    val unitTag = when (unit) {
                        OdometerUnit.KILOMETERS -> "dialog_odometer_unit_km"
                        OdometerUnit.MILES -> "dialog_odometer_unit_mi"
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .selectable(
                                selected = unit == current,
                                onClick = { onSelect(unit) },
                                role = Role.RadioButton,
                            )
                            .testTag(unitTag)
                            .padding(12.dp),
                    ) {
                        // onClick is null so the Row's selectable handles the tap. This gives one
                        // touch target and one selection event per unit.
                        RadioButton(selected = unit == current, onClick = null)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(text = label)
                    }
                }
            }
        },
    )
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 12.dp, bottom = 8.dp),
    )
}

@Composable
private fun SettingIcon(icon: ImageVector, containerColor: Color, tint: Color) {
    Surface(
        modifier = Modifier.size(40.dp),
        shape = CircleShape,
        color = containerColor,
    ) {
        // The Box matches the 40dp circle so the 20dp icon is centered. A null contentDescription
        // leaves the icon unannounced by screen readers.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(40.dp)) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

// Keeps read/write access to the picked vault folder across restarts.
private fun onVaultFolderPicked(context: Context, viewModel: SettingsViewModel, uri: Uri?) {
    // A null URI means the picker closed without a folder, and the current setting stays as it is.
    if (uri == null) return
    // The picker's grant lasts only until the app process ends, so it is persisted here to keep
    // the vault folder readable and writable after a restart. This must run before the event is
    // sent, so the view model never gets a URI it cannot reuse later.
    context.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
    )
    viewModel.onEvent(SettingsEvent.VaultFolderPicked(uri))
}

private fun onOdometerUnitSelected(
    viewModel: SettingsViewModel,
    showOdometerDialog: MutableState<Boolean>,
    unit: OdometerUnit,
) {
    viewModel.onEvent(SettingsEvent.OdometerUnitChanged(unit))
    showOdometerDialog.value = false
}

private fun onCurrencySelected(
    viewModel: SettingsViewModel,
    showCurrencyDialog: MutableState<Boolean>,
    currency: String,
) {
    viewModel.onEvent(SettingsEvent.CurrencyChanged(currency))
    showCurrencyDialog.value = false
}

private fun onCustomCurrencyEntered(
    viewModel: SettingsViewModel,
    showCustomCurrencyDialog: MutableState<Boolean>,
    currency: String,
) {
    // This sends the same event as a pick from the currency list, so the view model treats typed
    // and listed codes alike.
    viewModel.onEvent(SettingsEvent.CurrencyChanged(currency))
    showCustomCurrencyDialog.value = false
}

@Composable
private fun SettingsBackButton(backStack: NavBackStack) {
    // The lambda is keyed on backStack so it stays stable across recompositions. removeLastOrNull
    // does nothing when the stack is empty.
    val onBack: () -> Unit = remember(backStack) { { backStack.removeLastOrNull() } }
    TopBarBackButton(onBack)
}

@Composable
private fun VaultFolderSupportingText(state: SettingsState) {
    val vaultUriString = state.vaultUriString
    val text = if (vaultUriString != null) {
        VaultPathHelper.uriToDisplayPath(vaultUriString)
    } else {
        stringResource(R.string.settings_vault_not_set)
    }
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun VaultFolderTrailingContent(folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>, state: SettingsState) {
    // While a migration runs, the spinner replaces the change button, so no second folder pick can
    // start during a move.
    if (state.isMigrating) {
        CircularProgressIndicator(modifier = Modifier.testTag("settings_vault_move_progress"))
    } else {
        TextButton(
            onClick = remember(folderPicker) { { folderPicker.launch(null) } },
            modifier = Modifier.testTag("settings_vault_change_button"),
        ) {
            Text(stringResource(R.string.settings_vault_change))
        }
    }
}

@Composable
private fun OdometerUnitSupportingText(odometerLabel: String) {
    Text(odometerLabel)
}
