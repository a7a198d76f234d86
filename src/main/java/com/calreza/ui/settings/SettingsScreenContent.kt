/*
 * Builds the settings screen's Compose UI: a scrolling column of cards under section headers, plus
 * the dialogs, icons and buttons those cards use. User actions do not change settings here; they
 * are sent to SettingsViewModel as SettingsEvent values, and the screen redraws from the
 * State<SettingsState> it reads. Dialog visibility is held in MutableState<Boolean> flags passed
 * in by the caller. The selection helpers send their event first and then clear the matching flag,
 * so one tap both applies a choice and closes its dialog. A folder chosen through the activity
 * result launcher must go through onVaultFolderPicked, which keeps the access grant before it
 * reports the folder.
 */
package com.calreza.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.navigation3.runtime.NavKey
import com.calreza.BuildConfig
import com.calreza.R
import com.calreza.data.model.OdometerUnit
import com.calreza.data.preferences.DebugBillingOverrideMode
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.theme.paywallContainerColor
import com.calreza.ui.theme.paywallContentColor
import com.calreza.util.VaultPathHelper

// Settings dialogs, the section header and icon composables,
// and the event callbacks and sub-screen content used by the settings screen.

@Composable
private fun OdometerUnitDialog(current: OdometerUnit, onSelect: (OdometerUnit) -> Unit, onDismiss: () -> Unit) {
    // The confirm slot is empty on purpose: tapping a row calls onSelect at once, so the caller
    // must apply the unit and close the dialog itself, as onOdometerUnitSelected does. Cancel and
    // taps outside the dialog only call onDismiss, which leaves the current unit as it was.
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
                // Every enum entry gets a row. Because the two when expressions below have no else
                // branch, adding a unit stops compilation until that unit has both a label and a
                // test tag.
                OdometerUnit.entries.forEach { unit ->
                    val label = when (unit) {
                        OdometerUnit.KM -> stringResource(R.string.settings_unit_km)
                        OdometerUnit.MI -> stringResource(R.string.settings_unit_mi)
                    }
                    // Fixed tags that do not depend on the locale, so UI tests can find each row
                    // whatever language the labels are in.
                    val unitTag = when (unit) {
                        OdometerUnit.KM -> "dialog_odometer_unit_km"
                        OdometerUnit.MI -> "dialog_odometer_unit_mi"
                    }
                    // The whole row is the selectable target with Role.RadioButton, so
                    // accessibility services see one radio item. clip comes before selectable so
                    // the ripple keeps the 8dp rounded corners. padding comes last, so the 12dp
                    // inset still lies inside the tappable area.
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
                        // onClick = null makes the radio button display only, so a tap reaches the
                        // row's selectable and the selection is not handled twice.
                        RadioButton(selected = unit == current, onClick = null)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(text = label)
                    }
                }
            }
        },
    )
}

/**
 * Small primary-coloured title above each card group. Its 24dp side inset is added on top of the
 * 16dp horizontal padding of the screen's column.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 12.dp, bottom = 8.dp),
    )
}

/**
 * Draws a 40dp filled circle with a 20dp icon centred inside. contentDescription is null, so the
 * icon is decorative and the text beside it must carry the meaning.
 */
@Composable
internal fun SettingIcon(icon: ImageVector, containerColor: Color, tint: Color) {
    Surface(
        modifier = Modifier.size(40.dp),
        shape = CircleShape,
        color = containerColor,
    ) {
        // The Box repeats the 40dp size so that centring is measured against the full circle, not
        // against the icon's own 20dp bounds.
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
internal fun onVaultFolderPicked(context: Context, viewModel: SettingsViewModel, uri: Uri?) {
    // A null uri means the picker closed without a choice. Returning early leaves the current
    // vault and its permissions untouched.
    if (uri == null) return
    // Persisting the read and write grant lets the app reopen the folder after a restart. It runs
    // before the event, so the view model only hears of a folder whose grant has been kept. If the
    // uri carries no persistable grant, this call throws SecurityException and no event is sent.
    context.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
    )
    viewModel.onEvent(SettingsEvent.VaultFolderPicked(uri))
}

internal fun onOdometerUnitSelected(
    viewModel: SettingsViewModel,
    showOdometerDialog: MutableState<Boolean>,
    unit: OdometerUnit,
) {
    // Sends the change first, then hides the dialog by writing false to the caller's flag. Both
    // writes happen in the same click handler.
    viewModel.onEvent(SettingsEvent.OdometerUnitChanged(unit))
    showOdometerDialog.value = false
}

internal fun onCurrencySelected(
    viewModel: SettingsViewModel,
    showCurrencyDialog: MutableState<Boolean>,
    currency: String,
) {
    // The currency string is passed on exactly as given; nothing here checks or normalises it.
    viewModel.onEvent(SettingsEvent.CurrencyChanged(currency))
    showCurrencyDialog.value = false
}

internal fun onCustomCurrencyEntered(
    viewModel: SettingsViewModel,
    showCustomCurrencyDialog: MutableState<Boolean>,
    currency: String,
) {
    // A custom entry ends in the same CurrencyChanged event as a pick from the list, so the view
    // model cannot tell the two apart. Only the dialog flag that gets cleared is different.
    viewModel.onEvent(SettingsEvent.CurrencyChanged(currency))
    showCustomCurrencyDialog.value = false
}

@Composable
private fun SettingsBackButton(backStack: NavBackStack<NavKey>) {
    // remember keyed on backStack keeps one lambda per back stack, so TopBarBackButton gets a
    // stable argument across recompositions. removeLastOrNull does nothing on an empty stack
    // instead of throwing.
    val onBack: () -> Unit = remember(backStack) { { backStack.removeLastOrNull() } }
    TopBarBackButton(onBack)
}

@Composable
internal fun VaultFolderSupportingText(state: SettingsState) {
    // Read once into a local, so the null check and the call below use the same value.
    val vaultUriString = state.vaultUriString
    // Null means no folder has been chosen and shows the "not set" text. Any other value is the
    // stored URI string, which VaultPathHelper turns into the text shown.
    val text = if (vaultUriString != null) {
        VaultPathHelper.uriToDisplayPath(vaultUriString)
    } else {
        stringResource(R.string.settings_vault_not_set)
    }
    // Long paths are cut at two lines with an ellipsis, so the row's height stays bounded.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun VaultFolderTrailingContent(folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>, state: SettingsState) {
    // While a migration runs, the change button is replaced by a spinner, so no new folder can be
    // picked in the middle of a move.
    if (state.isMigrating) {
        CircularProgressIndicator(modifier = Modifier.testTag("settings_vault_move_progress"))
    } else {
        // launch(null) gives the picker no starting location. The click lambda is remembered per
        // launcher so the button gets a stable onClick.
        TextButton(
            onClick = remember(folderPicker) { { folderPicker.launch(null) } },
            modifier = Modifier.testTag("settings_vault_change_button"),
        ) {
            Text(stringResource(R.string.settings_vault_change))
        }
    }
}

@Composable
internal fun OdometerUnitSupportingText(odometerLabel: String) {
    // Shows the label the caller has already resolved, without changing it.
    Text(odometerLabel)
}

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
    // Being a ColumnScope extension lets this be placed straight into a Card's content. The inner
    // Column adds 8dp of vertical padding inside the card.
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        // Debug billing override section
        Text(
            text = stringResource(R.string.settings_billing_override_title),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )

        // Pairs each override mode with its label. The list order is the order on screen, and any
        // mode left out of this list cannot be chosen from here.
        val options = listOf(
            DebugBillingOverrideMode.NONE to stringResource(R.string.settings_billing_override_real),
            DebugBillingOverrideMode.FORCE_FREE to stringResource(R.string.settings_billing_override_free),
            DebugBillingOverrideMode.FORCE_PREMIUM to stringResource(R.string.settings_billing_override_premium),
            DebugBillingOverrideMode.FORCE_PENDING to stringResource(R.string.settings_billing_override_pending),
        )

        // The row click and the radio button click send the same SetDebugOverride event, so either
        // target picks the mode. The mark shown comes only from state, so it moves once the view
        // model's state reflects the new mode.
        options.forEach { (mode, label) ->
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.onEvent(SettingsEvent.SetDebugOverride(mode)) }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Reading state.value here ties each radio button to debugOverrideMode, so the
                // rows recompose when that value changes.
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
            Text(stringResource(R.string.settings_simulate_purchase_success))
        }
        // Like the simulate button above, this button only sends its event. Any change to billing
        // state is made by the view model.
        TextButton(
            onClick = { viewModel.onEvent(SettingsEvent.ResetBillingState) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
        ) {
            Text(stringResource(R.string.settings_reset_billing_state))
        }

        // Crash reporting section
        Text(
            text = stringResource(R.string.settings_crash_reporting_dev_title),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )
        // The dialog is in the composition only while the flag is true. A tap outside sets the
        // flag to false, and the confirm and cancel buttons receive the same flag so they can
        // close it too.
        if (showCrashConfirmation.value) {
            AlertDialog(
                onDismissRequest = { showCrashConfirmation.value = false },
                confirmButton = { TestCrashConfirmButton(showCrashConfirmation) },
                dismissButton = { TestCrashCancelButton(showCrashConfirmation) },
                title = { Text(stringResource(R.string.settings_force_test_crash_dialog_title)) },
                text = { Text(stringResource(R.string.settings_force_test_crash_dialog_message)) },
            )
        }
        // This tap only sets the flag that shows the confirmation dialog above; nothing else
        // happens on it.
        OutlinedButton(
            onClick = { showCrashConfirmation.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
        ) {
            Text(
                stringResource(R.string.settings_force_test_crash),
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

// Accessors for the settings dialog flags and the composables for the vault and top bar actions.
    private fun showOdometerDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    /**
     * These accessors take the MutableState itself rather than its value. A write through them
     * changes the caller's flag, and any composable that reads that flag recomposes.
     */
    internal fun setShowOdometerDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showCurrencyDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    internal fun setShowCurrencyDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showCustomCurrencyDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    private fun setShowCustomCurrencyDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showCrashConfirmation(delegate: MutableState<Boolean>): Boolean = delegate.value

    internal fun setShowCrashConfirmation(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showPrivacyDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    private fun setShowPrivacyDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    /**
     * Sends only the MoveVault event. The test tag lets UI tests find this action.
     */
    @Composable
    internal fun MoveVaultButton(viewModel: SettingsViewModel) {
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.MoveVault)
            },
            modifier = Modifier.testTag("settings_vault_move_action"),
            content = { Text(stringResource(R.string.settings_vault_move_action)) }
        )
    }

    @Composable
    internal fun VaultActionsRow(viewModel: SettingsViewModel) {
        // Puts the start-fresh action next to a cancel button that sends DismissMoveDialog, so
        // leaving this choice goes through the view model rather than a local flag.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = {
                    viewModel.onEvent(SettingsEvent.StartFresh)
                },
                modifier = Modifier.testTag("settings_vault_fresh_action"),
                content = { Text(stringResource(R.string.settings_vault_fresh_action)) }
            )
            TextButton(
                onClick = {
                    viewModel.onEvent(SettingsEvent.DismissMoveDialog)
                },
                content = { Text(stringResource(R.string.action_cancel)) }
            )
        }
    }

    @Composable
    internal fun StartFreshButton(viewModel: SettingsViewModel) {
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.StartFresh)
            },
            content = { Text(stringResource(R.string.settings_vault_use_existing_action)) }
        )
    }

    /**
     * Closing goes through an event to the view model rather than a local flag, so whether the
     * dialog shows is decided by state.
     */
    @Composable
    internal fun DismissUseExistingVaultButton(viewModel: SettingsViewModel) {
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.DismissUseExistingVaultDialog)
            },
            content = { Text(stringResource(R.string.action_cancel)) }
        )
    }

    /**
     * Like the other dismiss buttons, this sends an event, here DismissConflictDialog, instead of
     * hiding anything locally.
     */
    @Composable
    internal fun DismissConflictButton(viewModel: SettingsViewModel) {
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.DismissConflictDialog)
            },
            content = { Text(stringResource(R.string.action_ok)) }
        )
    }

    /**
     * TopAppBar is experimental in Material3, which is why the opt-in is needed. The navigation
     * icon pops one entry from the back stack.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    internal fun SettingsTopAppBar(backStack: NavBackStack<NavKey>) {
        TopAppBar(
            title = { Text(stringResource(R.string.settings_title)) },
            navigationIcon = {
                SettingsBackButton(backStack)
            },
            colors = appTopAppBarColors()
        )
    }

// Scrollable body of the settings screen: lays out the vault, preferences,
// premium, developer (debug builds only), privacy and about cards in one column.
@Composable
internal fun SettingsScreenContent(
    isDark: Boolean,
    state: State<SettingsState>,
    folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    viewModel: SettingsViewModel,
    showOdometerDialog: MutableState<Boolean>,
    showCurrencyDialog: MutableState<Boolean>,
    showCrashConfirmation: MutableState<Boolean>,
    showPrivacyDialog: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The scaffold padding is applied before verticalScroll, so content does not scroll under the
    // bars. The 16dp horizontal padding is applied after it, so that padding belongs to the
    // scrolling content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader(stringResource(R.string.settings_vault))
        // When a vault is set, a second card follows. This card then gets 4dp bottom corners and
        // the next one 4dp top corners, and with the 2dp gap the two read as one group. With no
        // vault this card is fully rounded at 24dp.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = if (state.value.vaultUriString != null) RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp) else RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { vaultLocationRow(state, folderPicker) }

        // This uses the same null check as the shape above. Both must agree, or a card is left
        // with flat corners and no partner below it.
        if (state.value.vaultUriString != null) {
            Spacer(modifier = Modifier.height(2.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) { exploreDataRow(viewModel) }
        }

        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_preferences))
        // The dialog's when expressions have no else branch, which shows OdometerUnit has exactly
        // KM and MI, so the else branch here means MI.
        val odometerUnitLabel = if (state.value.defaultOdometerUnit == OdometerUnit.KM) {
            stringResource(R.string.settings_unit_km)
        } else {
            stringResource(R.string.settings_unit_mi)
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { odometerUnitRow(showOdometerDialog, odometerUnitLabel) }

        Spacer(modifier = Modifier.height(2.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { currencyRow(showCurrencyDialog, state) }

        Spacer(modifier = Modifier.height(8.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { categoriesRow(viewModel) }

        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_premium_title))
        // Premium users get the paywall colours for the current theme. The content colour is
        // passed to premiumCard separately, because only the container colour is set on the Card.
        val cardColor = if (state.value.isPremium) paywallContainerColor(isDark) else MaterialTheme.colorScheme.surfaceContainerLow
        val contentColor = if (state.value.isPremium) paywallContentColor(isDark) else MaterialTheme.colorScheme.onSurface
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp),
            colors = CardDefaults.cardColors(containerColor = cardColor)
        ) { premiumCard(contentColor, viewModel, state, isDark) }

        Spacer(modifier = Modifier.height(2.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { restoreRow(viewModel, state) }

        Spacer(modifier = Modifier.height(8.dp))

        // BuildConfig.DEBUG is a build-time constant, so release builds never show the developer
        // card with its billing override and crash controls.
        if (BuildConfig.DEBUG) {
            SectionHeader(stringResource(R.string.settings_developer_title))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) { billingOverrideCardContent(viewModel, state, showCrashConfirmation) }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // In a release build this adds to the 8dp above it for 16dp before the privacy header. A
        // debug build gets the same 16dp after the developer card.
        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_privacy))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { privacyCardContent(viewModel, state, showPrivacyDialog) }

        Spacer(modifier = Modifier.height(8.dp))

        // Contact and bug report use the same pairing as the other grouped cards: 24dp outer
        // corners, 4dp inner corners and a 2dp gap between them.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { contactRowContent(viewModel) }

        Spacer(modifier = Modifier.height(2.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { reportBugRowContent(viewModel) }

        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_about))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { versionRowContent(state) }

        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun OdometerUnitDismissButton(onDismiss: () -> Unit) {
    // A plain cancel button that only calls onDismiss.
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
}

@Composable
private fun OdometerUnitOptions(
    current: OdometerUnit,
    onSelect: (OdometerUnit) -> Unit,
) {
    // One selectable row per unit; both the row and its radio button select the unit.
    Column (

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The else branch gives any unit other than KM the miles label, so this when compiles
        // without change if units are added. The one in OdometerUnitDialog does not.
        OdometerUnit.entries.forEach { unit ->
            val label = when (unit) {
                OdometerUnit.KM -> stringResource(R.string.settings_unit_km)
                else -> stringResource(R.string.settings_unit_mi)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(unit) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = unit == current, onClick = { onSelect(unit) })
                Text(label, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

@Composable
private fun SettingIconContent(icon: ImageVector, tint: androidx.compose.ui.graphics.Color) {
    // The icon fills its parent minus 8dp of padding on each side, so its size follows the
    // container. A 40dp container, for example, leaves 40 − 16 = 24dp for the icon.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier
            .padding(8.dp)
            .fillMaxSize(),
        tint = tint,
    )
}
