/*
 * Builds the settings screen: it collects the view model's SettingsState, starts one collector for
 * its one-shot effects, and draws the dialogs and list rows that send SettingsEvent values back to
 * the view model. Two kinds of flags drive the dialogs. Vault and premium dialogs follow fields of
 * SettingsState, so the view model opens and closes them. Odometer, currency, crash and privacy
 * dialogs follow MutableState<Boolean> flags owned by SettingsScreen; the row composables set them
 * true and the dialogs set them false. Rows get the State object itself and read it through
 * currentSettingsState inside their slot lambdas.
 */
package com.calreza.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.CalrezaApplication
import com.calreza.R
import com.calreza.data.model.OdometerUnit
import com.calreza.ui.components.CurrencyPickerDialog
import com.calreza.ui.components.CustomCurrencyDialog
import com.calreza.ui.components.DismissablePendingDialog
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.PrivacyPolicyDialog
import com.calreza.ui.util.ViewModelFactory
import com.calreza.ui.util.rememberUpgradeLauncher

/**
 * Entry point for the settings destination. The default view model comes from a factory built on
 * the application context, which must be a CalrezaApplication or the cast throws; viewModel()
 * keeps one instance per owner, so the factory runs only on the first call.
 */
@Composable
fun SettingsScreen(backStack: NavBackStack<NavKey>, viewModel: SettingsViewModel = viewModel(factory = ViewModelFactory(LocalContext.current.applicationContext as CalrezaApplication))) {

  // The State itself goes to SettingsScreenContent; the dialogs below read it through the delegate.
  val settingsState = viewModel.state.collectAsStateWithLifecycle()
  val state by settingsState
  val context = LocalContext.current
  // One snackbar host is shared by the upgrade launcher, the effect collector and the scaffold, so
  // messages from all three show in the same place.
  val snackbarHostState = remember { SnackbarHostState() }
  val isDark = isSystemInDarkTheme()
  val upgradeLauncher = rememberUpgradeLauncher(snackbarHostState)
  // Resolved here during composition because collectSettingsEffects runs in a coroutine, where
  // stringResource cannot be called.
  val fileManagerErrorMsg = stringResource(R.string.settings_file_manager_error)
  // These flags use plain remember, so they reset to closed whenever the screen leaves composition
  // or the activity is recreated.
  val showOdometerDialog = remember { mutableStateOf(false) }
  val showCurrencyDialog = remember { mutableStateOf(false) }
  val showCustomCurrencyDialog = remember { mutableStateOf(false) }
  val showCrashConfirmation = remember { mutableStateOf(false) }
  // Unlike the other dialog flags, the privacy flag uses rememberSaveable, so an open privacy
  // dialog survives activity recreation.
  val showPrivacyDialog = rememberSaveable { mutableStateOf(false) }

  if (showPrivacyDialog.value) {
    PrivacyPolicyDialog(onDismissRequest = { showPrivacyDialog.value = false })
  }

  // OpenDocumentTree returns null when the user backs out; onVaultFolderPicked then leaves the
  // vault as it is.
  val folderPickerLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.OpenDocumentTree(),
    onResult = { uri -> onVaultFolderPicked(context, viewModel, uri) },
  )

  // Keyed on Unit, so the collector starts once and lives as long as this screen stays in
  // composition; effects sent while it is away wait in the view model's channel.
  LaunchedEffect(Unit) {
    // The arguments are captured when the effect first starts. Because the key never changes, a
    // later value of any of them never reaches the running collector; the snackbar state and the
    // launcher are remembered, so they stay the same objects.
    collectSettingsEffects(viewModel, backStack, snackbarHostState, context, fileManagerErrorMsg, upgradeLauncher)
  }

  // The vault dialogs follow view-model state, not local flags, so they stay up across recreation
  // for as long as the state holds them. Each button composable gets the view model and sends its
  // own event.
  if (state.showMoveOrFreshDialog) {
    AlertDialog(
      onDismissRequest = { viewModel.onEvent(SettingsEvent.DismissMoveDialog) },
      confirmButton = { MoveVaultButton(viewModel) },
      dismissButton = { VaultActionsRow(viewModel) },
      title = { Text(stringResource(R.string.settings_vault_move_title)) },
      text = { Text(stringResource(R.string.settings_vault_move_message)) },
    )
  }

  // The empty dismiss callback and the missing buttons leave the user no way to close this dialog;
  // it goes away only when isValidating turns false.
  if (state.isValidating) {
    AlertDialog(
      onDismissRequest = {},
      confirmButton = {},
      title = { Text(stringResource(R.string.settings_vault_validating)) },
    )
  }

  // Using the existing vault keeps its files and only switches to it, which is what StartFresh
  // does for the pending folder.
  if (state.showUseExistingVaultDialog) {
    // Back or a tap outside sends DismissUseExistingVaultDialog; it does not start fresh.
    AlertDialog(
      onDismissRequest = { viewModel.onEvent(SettingsEvent.DismissUseExistingVaultDialog) },
      confirmButton = { StartFreshButton(viewModel) },
      dismissButton = { DismissUseExistingVaultButton(viewModel) },
      title = { Text(stringResource(R.string.settings_vault_existing_title)) },
      text = { Text(stringResource(R.string.settings_vault_existing_message)) },
    )
  }

  // Has one button only, and both it and the dismiss request end the conflict dialog through
  // view-model events.
  if (state.showConflictDialog) {
    AlertDialog(
      onDismissRequest = { viewModel.onEvent(SettingsEvent.DismissConflictDialog) },
      confirmButton = { DismissConflictButton(viewModel) },
      title = { Text(stringResource(R.string.settings_vault_conflict_title)) },
      text = { Text(stringResource(R.string.settings_vault_conflict_message)) },
    )
  }

  // Visibility comes straight from isPremiumPending, so no local flag is involved.
  DismissablePendingDialog(visible = state.isPremiumPending)

  if (showOdometerDialog.value) {
    // The current unit comes from state, so the check mark follows whatever the view model last
    // stored.
    OdometerUnitDialog(
      current = state.defaultOdometerUnit,
      onSelect = { unit -> onOdometerUnitSelected(viewModel, showOdometerDialog, unit) },
      onDismiss = { showOdometerDialog.value = false },
    )
  }

  // "Other" closes the picker and opens the custom dialog; both paths end in the same
  // CurrencyChanged event.
  if (showCurrencyDialog.value) {
    // Selection passes the flag along with the currency to onCurrencySelected, together with the
    // view model.
    CurrencyPickerDialog(
      current = state.defaultCurrency,
      onSelect = { currency -> onCurrencySelected(viewModel, showCurrencyDialog, currency) },
      onOther = { showCurrencyDialog.value = false; showCustomCurrencyDialog.value = true },
      onDismiss = { showCurrencyDialog.value = false },
    )
  }

  if (showCustomCurrencyDialog.value) {
    // Opened only through the picker's onOther path; closing it leaves the picker closed too.
    CustomCurrencyDialog(
      onConfirm = { currency -> onCustomCurrencyEntered(viewModel, showCustomCurrencyDialog, currency) },
      onDismiss = { showCustomCurrencyDialog.value = false },
    )
  }

  // The positional arguments after topBar follow PaywallScaffold's parameters: the modifier, no
  // paywall sheet, no pending state and an empty sheet-dismiss callback.
  PaywallScaffold(
    snackbarHostState = snackbarHostState,
    topBar = { SettingsTopAppBar(backStack) },
    Modifier,
    false,
    false,
    {},
  ) { innerPadding ->
    SettingsScreenContent(
      isDark = isDark,
      state = settingsState,
      folderPicker = folderPickerLauncher,
      viewModel = viewModel,
      showOdometerDialog = showOdometerDialog,
      showCurrencyDialog = showCurrencyDialog,
      showCrashConfirmation = showCrashConfirmation,
      showPrivacyDialog = showPrivacyDialog,
      padding = innerPadding,
    )
  }
}

@Composable
private fun OdometerUnitDialog(current: OdometerUnit, onSelect: (OdometerUnit) -> Unit, onDismiss: () -> Unit) {
  // The empty confirmButton leaves the dialog without a footer button, so each unit row is itself
  // the action.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {},
    title = { Text(stringResource(R.string.settings_odometer_unit)) },
    text = {
      Column {
        // Units appear in enum declaration order, one full-width button per entry.
        OdometerUnit.entries.forEach { unit ->
          TextButton(modifier = Modifier.fillMaxWidth(), onClick = { onSelect(unit) }) {
            // Shows the enum constant name with its label in brackets; weight(1f) fills the
            // button's row and pushes the check mark to the end.
            Text(text = "${unit.name} (${unit.label})", modifier = Modifier.weight(1f))
            // Enum equality, so exactly one row carries the mark when current is one of the
            // entries.
            if (unit == current) Text("✓")
          }
        }
      }
    },
  )
}

// This part of the settings screen file holds the composable pieces for the currency text,
// the dark-mode star icon row, the restore progress indicator, the crash test buttons,
// the crash reporting switch, the file picker row and the version line.

@Composable
private fun currencySupporting(state: State<SettingsState>) {
            // Shows the stored currency string unchanged, whether it came from the picker or the
            // custom entry dialog.
            Text(text = currentSettingsState(state).defaultCurrency)
        }

@Composable
private fun premiumLeading(isDark: Boolean) {
            // Icon and container colours are paired: in light theme the tint is onTertiary on full
            // tertiary, while in dark theme the container is tertiary at 40% alpha, so the tint
            // switches to onSurface.
            SettingIcon(
                icon = Icons.Default.Star,
                containerColor = if (isDark) MaterialTheme.colorScheme.tertiary.copy(alpha = 0.4f) else MaterialTheme.colorScheme.tertiary,
                tint = if (isDark) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onTertiary,
            )
        }

@Composable
private fun restoreTrailing(state: State<SettingsState>) {
            // The spinner appears only while a restore runs; restoreRow disables its click on the
            // same flag.
            if (currentSettingsState(state).isRestoringPurchases) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }

@Composable
internal fun TestCrashConfirmButton(showCrashConfirmation: MutableState<Boolean>) {
                // The flag is cleared before the throw because nothing after the throw in this
                // handler runs; nothing here catches the exception.
                TextButton(
                    onClick = {
                        setShowCrashConfirmation(showCrashConfirmation, false)
                        throw RuntimeException("Calreza dev test crash")
                    },
                ) { Text(stringResource(R.string.settings_force_test_crash_dialog_confirm)) }
            }

@Composable
internal fun TestCrashCancelButton(showCrashConfirmation: MutableState<Boolean>) {
                // Only clears the flag; it sends no event.
                TextButton(onClick = { setShowCrashConfirmation(showCrashConfirmation, false) }) {
                    Text(stringResource(R.string.action_cancel))
                }
            }

@Composable
private fun crashReportingSwitch(viewModel: SettingsViewModel, state: State<SettingsState>) {
        // The switch position comes from state alone, so it moves only once the view model applies
        // CrashReportingToggled and emits the new value.
        Switch(
            checked = currentSettingsState(state).crashReportingEnabled,
            onCheckedChange = { viewModel.onEvent(SettingsEvent.CrashReportingToggled(it)) },
            modifier = Modifier.testTag("settings_crash_reporting_toggle"),
        )
    }

@Composable
private fun versionSupporting(state: State<SettingsState>) {
            Text(
                text = stringResource(R.string.settings_version, currentSettingsState(state).appVersion),
            )
        }

@Composable
internal fun ColumnScope.vaultLocationRow(state: State<SettingsState>, folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>) {
        // The row itself has no click handler; choosing a folder happens through the trailing
        // content, which gets the OpenDocumentTree launcher.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_vault_location)) },
            supportingContent = { VaultFolderSupportingText(currentSettingsState(state)) },
            leadingContent = {
                SettingIcon(
                    icon = Icons.Default.Folder,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            },
            trailingContent = {
                VaultFolderTrailingContent(folderPicker, currentSettingsState(state))
            },
        )
    }

@Composable
internal fun ColumnScope.exploreDataRow(viewModel: SettingsViewModel) {
        // The tap only sends OpenFileManager. The error text for this path was resolved up front
        // and handed to the effect collector.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_explore_data)) },
            modifier = Modifier.clickable(onClick = { viewModel.onEvent(SettingsEvent.OpenFileManager) }),
            supportingContent = { Text(stringResource(R.string.settings_explore_data_subtitle)) },
            leadingContent = {
                SettingIcon(
                    icon = Icons.Default.Folder,
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    tint = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            },
        )
    }

// Settings rows shown inside the card sections: the odometer unit, currency, categories,
// premium, and restore-purchases rows.
@Composable
private fun odometerUnitTitle() = Text(stringResource(R.string.settings_odometer_unit))

@Composable
private fun odometerUnitLeading() = Icon(Icons.Default.Settings, contentDescription = null)

@Composable
internal fun ColumnScope.odometerUnitRow(
    showOdometerDialog: MutableState<Boolean>,
    odometerLabel: String,
) {
    // The supporting text comes from the odometerLabel argument, not from state, so the caller
    // decides how the unit is worded.
    ListItem(
        headlineContent = { odometerUnitTitle() },
        modifier = Modifier
            .clickable {
                // Passes true for the same flag that SettingsScreen checks before showing
                // OdometerUnitDialog.
                setShowOdometerDialog(showOdometerDialog, true)
            }
            .testTag("settings_odometer_unit_row"),
        supportingContent = { OdometerUnitSupportingText(odometerLabel) },
        leadingContent = { odometerUnitLeading() },
    )
}

@Composable
private fun currencyTitle() = Text(stringResource(R.string.settings_currency))

@Composable
private fun currencyLeading() = Icon(Icons.Default.Info, contentDescription = null)

@Composable
internal fun ColumnScope.currencyRow(
    showCurrencyDialog: MutableState<Boolean>,
    state: State<SettingsState>,
) {
    ListItem(
        headlineContent = { currencyTitle() },
        modifier = Modifier
            .clickable {
                // Passes true for the flag that SettingsScreen checks before showing
                // CurrencyPickerDialog.
                setShowCurrencyDialog(showCurrencyDialog, true)
            }
            .testTag("settings_currency_row"),
        supportingContent = { currencySupporting(state) },
        leadingContent = { currencyLeading() },
    )
}

/**
 * Leading icon for the categories row, drawn from the list icon.
 */
@Composable
private fun settingsTableArrow() = Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)

@Composable
private fun categoriesTitle() = Text(stringResource(R.string.settings_categories))

/**
 * Decorative chevron; categories is the only row here that uses it.
 */
@Composable
private fun settingsRowChevron() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)

@Composable
internal fun ColumnScope.categoriesRow(viewModel: SettingsViewModel) {
    // No supporting text; the tap sends OpenCategories.
    ListItem(
        headlineContent = { categoriesTitle() },
        modifier = Modifier.clickable { viewModel.onEvent(SettingsEvent.OpenCategories) },
        supportingContent = null,
        leadingContent = {
            settingsTableArrow()
        },
        trailingContent = { settingsRowChevron() },
    )
}

@Composable
private fun premiumHeadline() = Text(stringResource(R.string.premium_active_title))

@Composable
private fun premiumSupporting() = Text(stringResource(R.string.premium_active_subtitle))

@Composable
internal fun ColumnScope.premiumCard(
    premiumCardContentColor: androidx.compose.ui.graphics.Color,
    viewModel: SettingsViewModel,
    state: State<SettingsState>,
    isDark: Boolean,
) {
    // Premium users get a row with no click handler. Its transparent container lets the card
    // behind show through, with the headline in premiumCardContentColor and the subtitle at 80%
    // alpha. Everyone else gets a clickable upgrade row that sends RequestUpgrade.
    if (currentSettingsState(state).isPremium) {
        ListItem(
            headlineContent = { premiumHeadline() },
            supportingContent = {
                premiumSupporting()
            },
            leadingContent = { premiumLeading(isDark) },
            colors = ListItemDefaults.colors(
                containerColor = androidx.compose.ui.graphics.Color.Transparent,
                headlineColor = premiumCardContentColor,
                supportingColor = premiumCardContentColor.copy(alpha = 0.8f),
            ),
        )
    } else {
        ListItem(
            headlineContent = { upgradeHeadline() },
            modifier = Modifier.clickable { viewModel.onEvent(SettingsEvent.RequestUpgrade) },
            supportingContent = { upgradeSupporting() },
            leadingContent = {
                upgradeLeading()
            },
        )
    }
}

@Composable
private fun restoreTitle() = Text(stringResource(R.string.restore_button))

@Composable
private fun restoreListIcon() = Icon(Icons.Default.Refresh, contentDescription = null)

@Composable
internal fun ColumnScope.restoreRow(
    viewModel: SettingsViewModel,
    state: State<SettingsState>,
) {
    // The click is disabled while isRestoringPurchases is true, which blocks a second
    // RestorePurchases while one is running; the trailing spinner shows the same condition.
    ListItem(
        headlineContent = { restoreTitle() },
        modifier = Modifier.clickable(
            enabled = !currentSettingsState(state).isRestoringPurchases,
        ) {
            viewModel.onEvent(SettingsEvent.RestorePurchases)
        },
        supportingContent = null,
        leadingContent = {
            restoreListIcon()
        },
        trailingContent = { restoreTrailing(state) },
    )
}

@Composable
private fun upgradeHeadline() = Text(stringResource(R.string.upgrade_cta_title))

@Composable
private fun upgradeSupporting() = Text(stringResource(R.string.upgrade_cta_subtitle))

@Composable
private fun upgradeLeading() = Icon(Icons.Default.Star, contentDescription = null)

/**
 * Rows take State<SettingsState> rather than a snapshot and read .value through this helper inside
 * their slot lambdas, so the read happens where it is used and a state change recomposes those
 * slots.
 */
private fun currentSettingsState(state: State<SettingsState>): SettingsState = state.value


@Composable
internal fun ColumnScope.privacyCardContent(viewModel: SettingsViewModel, state: State<SettingsState>, showPrivacyDialog: MutableState<Boolean>) {
    // An inner Column stacks the crash-reporting row and its learn-more button as one unit inside
    // the caller's column.
    Column {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_crash_reporting)) },
            supportingContent = {
                Text(
                    text = stringResource(R.string.settings_crash_reporting_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = { crashReportingSwitch(viewModel, state) },
        )
        // Indented 56 dp at the start, which keeps the leading icon's column clear so the button
        // lines up under the row's text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 56.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sets the rememberSaveable flag owned by SettingsScreen, and PrivacyPolicyDialog's
            // dismiss clears it.
            TextButton(
                onClick = { showPrivacyDialog.value = true },
                modifier = Modifier.testTag("privacy_learn_more"),
            ) { Text(stringResource(R.string.action_learn_more)) }
        }
    }
}

// ── About UI ──────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.contactRowContent(viewModel: SettingsViewModel) {
        // The supporting text shows the support email string, and the tap sends OpenContact; the
        // trailing icon is only decorative.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_contact)) },
            modifier = Modifier
                .clickable { viewModel.onEvent(SettingsEvent.OpenContact) }
                .testTag("settings_contact_row"),
            supportingContent = { Text(stringResource(R.string.report_bug_support_email)) },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.Email,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.Default.OpenInNew,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
}

/**
 * Both icons here are decorative, so TalkBack reads only the headline.
 */
@Composable
internal fun ColumnScope.reportBugRowContent(viewModel: SettingsViewModel) {
        // Has no supporting text; the tap sends OpenReportBug.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_report_bug)) },
            modifier = Modifier.clickable { viewModel.onEvent(SettingsEvent.OpenReportBug) },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.BugReport,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.Default.OpenInNew,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
}

/**
 * Read-only row with no click handler; it redraws only when the version field changes.
 */
@Composable
internal fun ColumnScope.versionRowContent(state: State<SettingsState>) {
        // The app name heads the row and the version string sits under it; an unknown version
        // leaves the format argument empty.
        ListItem(
            headlineContent = { Text(stringResource(R.string.app_name)) },
            supportingContent = { versionSupporting(state) },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
        )
}
