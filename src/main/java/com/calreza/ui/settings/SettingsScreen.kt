package com.calreza.ui.settings

import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.data.model.OdometerUnit
import com.calreza.ui.components.CurrencyPickerDialog
import com.calreza.ui.components.CustomCurrencyDialog
import com.calreza.ui.components.DismissablePendingDialog
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.PrivacyPolicyDialog
import com.calreza.ui.util.ViewModelFactory
import com.calreza.ui.util.rememberUpgradeLauncher
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(backStack: NavBackStack<NavKey>, viewModel: SettingsViewModel = viewModel(factory = ViewModelFactory(LocalContext.current.applicationContext as CalrezaApplication))) {

  val state by viewModel.state.collectAsStateWithLifecycle()
  val context = LocalContext.current
  val snackbarHostState = remember { SnackbarHostState() }
  val isDark = isSystemInDarkTheme()
  val upgradeLauncher = rememberUpgradeLauncher(snackbarHostState)
  // Resolved here because stringResource is composable and cannot be called from inside the
  // LaunchedEffect below.
  val fileManagerErrorMsg = stringResource(R.string.settings_file_manager_error)
  var showOdometerDialog by remember { mutableStateOf(false) }
  var showCurrencyDialog by remember { mutableStateOf(false) }
  var showCustomCurrencyDialog by remember { mutableStateOf(false) }
  var showCrashConfirmation by remember { mutableStateOf(false) }
  // Saveable, so the privacy dialog stays open across configuration changes; the other dialog
  // flags use plain remember and close when the activity is recreated.
  var showPrivacyDialog by rememberSaveable { mutableStateOf(false) }

  if (showPrivacyDialog) {
    PrivacyPolicyDialog(onDismiss = { showPrivacyDialog = false })
  }

  // OpenDocumentTree returns null when the user backs out, and that null is forwarded to the view
  // model unchanged.
  val folderPickerLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.OpenDocumentTree(),
    onResult = { uri -> viewModel.onEvent(SettingsEvent.SaveFolderUri(context, uri)) },
  )

  // Keyed on Unit, so the collector starts once and lives as long as this screen stays in
  // composition; events sent while it is away are not handled here.
  LaunchedEffect(Unit) {
    viewModel.event.collectLatest { event ->
      when (event) {
        is SettingsUiEvent.OpenFileManager -> {
          // EXTRA_INITIAL_URI only suggests where the picker opens; the user can still browse
          // elsewhere.
          val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply { putExtra(DocumentsContract.EXTRA_INITIAL_URI, event.uri) }
          // startActivity throws when no activity handles the intent; runCatching turns that into
          // the fallback instead of a crash. The snackbar is launched in the effect's scope
          // because showSnackbar suspends until dismissed, and collectLatest would cancel it if it
          // ran inline and another event arrived.
          runCatching { context.startActivity(intent) }
            .onFailure {
              // Fall back to the external storage root, then report that no file manager is available
              runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, "content://com.android.externalstorage.documents/".toUri())) }
                .onFailure { launch { snackbarHostState.showSnackbar(fileManagerErrorMsg) } }
            }
        }
        // Events not listed here are ignored by this screen.
        SettingsUiEvent.NavigateToTransactionList -> backStack.add(TransactionList())
        SettingsUiEvent.NavigateToInitialSetup -> backStack.add(InitialSetup)
        SettingsUiEvent.NavigateToUnlock -> backStack.add(Unlock)
        SettingsUiEvent.NavigateToPremium -> upgradeLauncher()
        else -> Unit
      }
    }
  }

  if (state.showMoveOrFreshDialog) {
    AlertDialog(
      onDismissRequest = { viewModel.onEvent(SettingsEvent.DismissMoveDialog) },
      confirmButton = { TextButton(onClick = { viewModel.onEvent(SettingsEvent.ConfirmMoveOrFresh(move = true)) }) { Text(stringResource(R.string.move_or_fresh_move)) } },
      dismissButton = { TextButton(onClick = { viewModel.onEvent(SettingsEvent.ConfirmMoveOrFresh(move = false)) }) { Text(stringResource(R.string.move_or_fresh_fresh)) } },
      title = { Text(stringResource(R.string.move_or_fresh_title)) },
      text = { Text(stringResource(R.string.move_or_fresh_body)) },
    )
  }

  // Empty onDismissRequest and no buttons make this dialog impossible to close by hand; it
  // disappears only once state.isValidating turns false.
  if (state.isValidating) {
    AlertDialog(
      onDismissRequest = {},
      confirmButton = {},
      title = { Text(stringResource(R.string.dialog_backup_warning_checking)) },
    )
  }

  if (state.showUseExistingVaultDialog) {
    AlertDialog(
      onDismissRequest = { viewModel.onEvent(SettingsEvent.DismissUseExistingVaultDialog) },
      confirmButton = { TextButton(onClick = { viewModel.onEvent(SettingsEvent.UseExistingVaultProceed) }) { Text(stringResource(R.string.dialog_use_existing_vault_use)) } },
      dismissButton = { TextButton(onClick = { viewModel.onEvent(SettingsEvent.UseExistingVaultOverwrite) }) { Text(stringResource(R.string.dialog_use_existing_vault_overwrite)) } },
      title = { Text(stringResource(R.string.dialog_use_existing_vault_title)) },
      text = { Text(stringResource(R.string.dialog_use_existing_vault_body)) },
    )
  }

  // Both the button and outside taps send the same event, so this dialog only acknowledges the
  // conflict and offers no choice.
  if (state.showConflictDialog) {
    AlertDialog(
      onDismissRequest = { viewModel.onEvent(SettingsEvent.DismissConflictDialog) },
      confirmButton = { TextButton(onClick = { viewModel.onEvent(SettingsEvent.DismissConflictDialog) }) { Text(stringResource(com.calreza.R.string.ok)) } },
      title = { Text(stringResource(R.string.backup_conflict_title)) },
      text = { Text(stringResource(R.string.backup_conflict_body)) },
    )
  }

  DismissablePendingDialog(isVisible = state.isPremiumPending)

  // The event is sent before the flag is cleared, so the selection reaches the view model even
  // though the dialog closes right away.
  if (showOdometerDialog) {
    OdometerUnitDialog(
      current = state.defaultOdometerUnit,
      onSelect = { unit -> viewModel.onEvent(SettingsEvent.DefaultOdometerUnitChanged(unit)); showOdometerDialog = false },
      onDismiss = { showOdometerDialog = false },
    )
  }

  // "Other" closes the picker and opens the custom dialog; both paths end in the same
  // DefaultCurrencyChanged event.
  if (showCurrencyDialog) {
    CurrencyPickerDialog(
      current = state.defaultCurrency,
      onSelect = { currency -> viewModel.onEvent(SettingsEvent.DefaultCurrencyChanged(currency)); showCurrencyDialog = false },
      onOther = { showCurrencyDialog = false; showCustomCurrencyDialog = true },
      onDismiss = { showCurrencyDialog = false },
    )
  }

  if (showCustomCurrencyDialog) {
    CustomCurrencyDialog(
      onConfirm = { currency -> viewModel.onEvent(SettingsEvent.DefaultCurrencyChanged(currency)); showCustomCurrencyDialog = false },
      onDismiss = { showCustomCurrencyDialog = false },
    )
  }

  // The top bar pushes Premium directly, while the NavigateToPremium event goes through
  // upgradeLauncher instead. The device-support toggle is shown as on only when the user is
  // premium and the view model also reports support.
  PaywallScaffold(
    snackbarHostState = snackbarHostState,
    topBar = { SettingsTopBar(onUpgrade = { backStack.add(Premium) }) },
    Modifier,
    false,
    false,
    {},
  ) { innerPadding ->
    SettingsMainPortrait(
      modifier = Modifier.padding(innerPadding),
      state = state,
      onEvent = viewModel::onEvent,
      selectedTheme = state.theme,
      onThemeChange = { viewModel.onEvent(SettingsEvent.ThemeChanged(it)) },
      isDeviceSupported = state.isPremium && viewModel.isDeviceSupported(),
      onDeviceChange = { v -> viewModel.onEvent(SettingsEvent.DeviceSupportChanged(v)) },
      createFile = { showOdometerDialog = true },
      fileManager = { showCurrencyDialog = true },
      importFile = { showCrashConfirmation = true },
      securityPassword = { viewModel.onEvent(SettingsEvent.NavigateToInitialSetup) },
      removePassword = { viewModel.onEvent(SettingsEvent.NavigateToUnlock) },
      isDarkTheme = isDark,
      onCrashConfirm = { viewModel.onEvent(SettingsEvent.ConfirmImport) },
      onCrashCancel = { showCrashConfirmation = false },
      showCrashConfirmation = showCrashConfirmation,
      onVaultFolderClick = { viewModel.onEvent(SettingsEvent.OpenFileManager) },
      onChangeFolderClick = { folderPickerLauncher.launch(null) },
      onShowPrivacy = { showPrivacyDialog = true },
    )
  }
}

@Composable
private fun OdometerUnitDialog(current: OdometerUnit, onSelect: (OdometerUnit) -> Unit, onDismiss: () -> Unit) {
  // No confirm action: tapping a row both selects and closes, and dismissing keeps the current
  // unit.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {},
    title = { Text(stringResource(R.string.settings_default_odometer_unit_title)) },
    text = {
      Column {
        // Rows follow the declaration order of OdometerUnit, and only the current unit gets a
        // check mark.
        OdometerUnit.entries.forEach { unit ->
          TextButton(modifier = Modifier.fillMaxWidth(), onClick = { onSelect(unit) }) {
            Text(text = "${unit.name} (${unit.abbr})", modifier = Modifier.fillMaxWidth())
            if (unit == current) Text("✓")
          }
        }
      }
    },
  )
}
