/*
 * Backs the settings screen by merging internal UI flags with stored preferences into one state
 * flow. User events become preference writes, billing calls, vault-folder checks or one-shot
 * effects sent through a buffered channel. At construction, the gate's premium, pending-purchase
 * and read-only flows and the optional debug override mode are copied into the internal state.
 * Picking a vault folder records a pending URI and opens one of three dialogs; MoveVault,
 * StartFresh or a dismiss event then uses or clears that URI. Debug-only actions return early
 * unless the build is a debug build.
 */
package com.calreza.ui.settings

import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.calreza.BuildConfig
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.data.billing.BillingManager
import com.calreza.data.billing.DebugBillingActions
import com.calreza.data.billing.DebugBillingOverride
import com.calreza.data.billing.RestoreResult
import com.calreza.data.preferences.AppPreferencesStore
import com.calreza.data.preferences.DebugBillingOverrideMode
import com.calreza.data.storage.DestinationNotEmptyException
import com.calreza.data.storage.VaultStorage
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class SettingsViewModel(dependencies: ViewModelDependencies) : GatedViewModel(dependencies) {

    private val preferences: AppPreferencesStore = dependencies.preferences
    private val vaultStorage: VaultStorage = dependencies.vaultStorage
    private val billingManager: BillingManager = dependencies.billingManager
    private val debugBillingOverride: DebugBillingOverride? = dependencies.debugBillingOverride

    private val _state = MutableStateFlow(SettingsState())
    /**
     * Each emission overwrites the preference-backed fields of the internal state, so those fields
     * must be changed through preferences and never through _state. appVersion is a getter, so it
     * is re-read on every emission. Until the combine emits, collectors see a default
     * SettingsState. Upstream collection stops 5 seconds after the last subscriber leaves.
     */
    val state: StateFlow<SettingsState> = combine(
        _state,
        preferences.preferences
    ) { internal, prefs ->
        internal.copy(
            vaultUriString = prefs.vaultUriString,
            defaultOdometerUnit = prefs.defaultOdometerUnit,
            defaultCurrency = prefs.defaultCurrency,
            appVersion = appVersion,
            crashReportingEnabled = prefs.crashReportingEnabled
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), SettingsState())

    /**
     * Effects sent while nothing is collecting wait in the buffer, and send suspends only once the
     * buffer is full. receiveAsFlow hands each effect to a single collector, so an effect is never
     * delivered twice.
     */
    private val _effects = Channel<SettingsEffect>(Channel.BUFFERED)
    val effects: Flow<SettingsEffect> = _effects.receiveAsFlow()

    /**
     * Holds the pending debounced currency write so that the next CurrencyChanged event can cancel
     * it.
     */
    private var currencyChangeJob: Job? = null

    /**
     * Each collector runs in viewModelScope, so all of them stop when the ViewModel is cleared.
     */
    init {
        // Mirror the gate's flows into the internal state.
        appGate.isPremium
            .onEach { premium ->
                _state.update { it.copy(isPremium = premium) }
            }
            .launchIn(viewModelScope)

        appGate.hasPendingPurchase
            .onEach { pending ->
                _state.update { it.copy(isPremiumPending = pending) }
            }
            .launchIn(viewModelScope)

        appGate.isReadOnly
            .onEach { readOnly ->
                _state.update { it.copy(isReadOnly = readOnly) }
            }
            .launchIn(viewModelScope)

        // When there is no debug override, nothing is collected and debugOverrideMode keeps its
        // default.
        debugBillingOverride?.mode
            ?.onEach { mode -> _state.update { it.copy(debugOverrideMode = mode) } }
            ?.launchIn(viewModelScope)
    }

    /**
     * Evaluated on every read and never cached, and it yields an empty string when versionName is
     * null or the package lookup fails.
     */
    private val appVersion: String
        get() = try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Could not get app version", e)
            ""
        }

    fun onEvent(event: SettingsEvent) {
        when (event) {
            is SettingsEvent.VaultFolderPicked -> handleVaultPicked(event.uri)
            is SettingsEvent.OdometerUnitChanged -> {
                viewModelScope.launch { preferences.setDefaultOdometerUnit(event.unit) }
            }
            is SettingsEvent.CurrencyChanged -> {
                // Debounce: the previous write is cancelled while it is still in its delay. For
                // example, changes at 0 ms and 300 ms cancel the first write at 300 ms, and only
                // the second currency is saved, at 700 ms.
                currencyChangeJob?.cancel()
                currencyChangeJob = viewModelScope.launch {
                    delay(CURRENCY_CHANGE_DELAY_MILLIS)
                    preferences.setDefaultCurrency(event.currency)
                }
            }
            SettingsEvent.MoveVault -> moveVault()
            SettingsEvent.StartFresh -> startFresh()
            // Clearing pendingNewUri makes any later MoveVault or StartFresh return without doing
            // anything.
            SettingsEvent.DismissMoveDialog ->
                _state.update { it.copy(showMoveOrFreshDialog = false, pendingNewUri = null) }
            SettingsEvent.DismissConflictDialog ->
                _state.update { it.copy(showConflictDialog = false) }
            SettingsEvent.DismissUseExistingVaultDialog ->
                _state.update { it.copy(showUseExistingVaultDialog = false, pendingNewUri = null) }
            SettingsEvent.OpenCategories -> {
                viewModelScope.launch { _effects.send(SettingsEffect.NavigateToCategories) }
            }
            SettingsEvent.OpenReportBug -> {
                viewModelScope.launch { _effects.send(SettingsEffect.NavigateToReportBug) }
            }
            SettingsEvent.OpenContact -> {
                viewModelScope.launch {
                    val supportEmail = app.getString(R.string.report_bug_support_email)
                    val emailSubject = app.getString(R.string.settings_contact_email_subject)
                    _effects.send(
                        SettingsEffect.LaunchContactEmail(supportEmail, emailSubject)
                    )
                }
            }
            SettingsEvent.OpenFileManager -> {
                viewModelScope.launch {
                    // Reads the stored preferences once, and sends no effect when no vault folder
                    // is configured.
                    val uri = preferences.preferences.first().vaultUriString ?: return@launch
                    _effects.send(SettingsEffect.LaunchFileManager(uri))
                }
            }
            SettingsEvent.RequestUpgrade -> {
                // The premium check runs synchronously before launching, so an already-premium
                // user gets no purchase flow.
                if (!appGate.isPremium.value) {
                    viewModelScope.launch {
                        _effects.send(SettingsEffect.LaunchPurchaseFlow)
                    }
                }
            }
            SettingsEvent.RestorePurchases -> restorePurchases()
            SettingsEvent.SimulatePurchaseSuccess -> handleSimulatePurchaseSuccess()
            SettingsEvent.ResetBillingState -> handleResetBillingState()
            is SettingsEvent.SetDebugOverride -> handleSetDebugOverride(event.mode)
            is SettingsEvent.CrashReportingToggled -> handleCrashReportingToggled(event.enabled)
        }
    }

    private fun handleSimulatePurchaseSuccess() {
        // Because of the safe cast, a billing manager that does not implement DebugBillingActions
        // skips the action, but the snackbar is still sent.
        if (!BuildConfig.DEBUG) return
        viewModelScope.launch {
            (billingManager as? DebugBillingActions)?.simulatePurchaseSuccess()
            _effects.send(
                SettingsEffect.ShowSnackbar(app.getString(R.string.settings_debug_purchase_success))
            )
        }
    }

    private fun handleResetBillingState() {
        if (!BuildConfig.DEBUG) return
        viewModelScope.launch {
            (billingManager as? DebugBillingActions)?.resetBillingState()
            _effects.send(
                SettingsEffect.ShowSnackbar(app.getString(R.string.settings_debug_billing_reset))
            )
        }
    }

    private fun handleSetDebugOverride(mode: DebugBillingOverrideMode) {
        if (!BuildConfig.DEBUG) {
            Log.w(TAG, "SetDebugOverride called in non-debug build")
            return
        }
        // A null override makes this a no-op.
        viewModelScope.launch { debugBillingOverride?.setMode(mode) }
    }

    private fun handleCrashReportingToggled(enabled: Boolean) {
        viewModelScope.launch {
            // The preference is saved before the application toggles crash reporting, so the
            // stored choice and the live state change in that order.
            preferences.setCrashReportingEnabled(enabled)
            val application = getApplication<CalrezaApplication>()
            if (enabled) application.enableSentryNow() else application.disableSentryNow()
        }
    }

    private fun restorePurchases() {
        // The flag is checked and set on the calling thread before the coroutine starts, so a
        // second request made while a restore is running is ignored.
        if (_state.value.isRestoringPurchases) return
        _state.update { it.copy(isRestoringPurchases = true) }
        viewModelScope.launch {
            try {
                // Every RestoreResult branch ends in one snackbar. A successful restore
                // distinguishes whether a purchase was found.
                when (val result = billingManager.restorePurchases()) {
                    is RestoreResult.Success -> {
                        val msg = if (result.hadPurchase) {
                            app.getString(R.string.restore_success)
                        } else {
                            app.getString(R.string.restore_none_found)
                        }
                        _effects.send(SettingsEffect.ShowSnackbar(msg))
                    }
                    is RestoreResult.BillingUnavailable -> {
                        _effects.send(
                            SettingsEffect.ShowSnackbar(
                                app.getString(R.string.restore_error_billing_unavailable)
                            )
                        )
                    }
                    is RestoreResult.Error -> {
                        _effects.send(
                            SettingsEffect.ShowSnackbar(
                                app.getString(R.string.restore_error_code, result.responseCode)
                            )
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being reported to
                // the user as a billing error by the generic catch below.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "restorePurchases failed", e)
                _effects.send(
                    SettingsEffect.ShowSnackbar(
                        app.getString(
                            R.string.billing_error,
                            e.message ?: app.getString(R.string.billing_error_unknown)
                        )
                    )
                )
            } finally {
                // Always reset the loading flag, including on cancellation.
                _state.update { it.copy(isRestoringPurchases = false) }
            }
        }
    }

    /**
     * Called when the user picks a folder from the system picker.
     *
     * 1. First-time setup (no vault yet): save the URI immediately.
     * 2. Existing vault configured, new URI is empty: show [SettingsState.showMoveOrFreshDialog].
     * 3. Existing vault configured, new URI is already a vault: show [SettingsState.showUseExistingVaultDialog].
     * 4. Existing vault configured, new URI is non-empty but not a vault: show [SettingsState.showConflictDialog].
     */
    private fun handleVaultPicked(uri: Uri) {
        // Reads the combined state, because vaultUriString exists only there and not in _state.
        val currentUri = state.value.vaultUriString
        // With no vault configured, nothing is checked, no dialog is shown and no data is moved.
        if (currentUri == null) {
            // No vault yet — accept the first selection directly.
            viewModelScope.launch { preferences.setVaultUri(uri.toString()) }
            return
        }

        // pendingNewUri is stored before the asynchronous checks so that the dialog actions shown
        // afterwards know their target folder.
        _state.update { it.copy(isValidating = true, pendingNewUri = uri) }
        viewModelScope.launch {
            // Emptiness is checked first, and isVaultFolder is queried only for a folder that is
            // not empty.
            val isEmpty = vaultStorage.isDestinationEmpty(uri)
            if (isEmpty) {
                _state.update { it.copy(isValidating = false, showMoveOrFreshDialog = true) }
                return@launch
            }
            val isExistingVault = vaultStorage.isVaultFolder(uri)
            if (isExistingVault) {
                // Target already holds a vault.
                _state.update { it.copy(isValidating = false, showUseExistingVaultDialog = true) }
            } else {
                // A conflict clears pendingNewUri, so neither MoveVault nor StartFresh can act on
                // this folder.
                _state.update {
                    it.copy(isValidating = false, showConflictDialog = true, pendingNewUri = null)
                }
            }
        }
    }

    /** User confirmed the move: kick off the VaultStorage move operation. */
    private fun moveVault() {
        // Returns without doing anything when the pick was dismissed or ended in a conflict.
        val newUri = _state.value.pendingNewUri ?: return
        _state.update { it.copy(showMoveOrFreshDialog = false, isMigrating = true) }
        viewModelScope.launch {
            // The stored vault URI is changed only after a successful move, so a failed move
            // leaves the old folder configured.
            val result = vaultStorage.moveVaultTo(newUri)
            if (result.isSuccess) {
                preferences.setVaultUri(newUri.toString())
                _state.update { it.copy(isMigrating = false, pendingNewUri = null) }
                // Runs after the new URI is saved and the flags are reset.
                getApplication<CalrezaApplication>().notifyVaultMigrated()
            } else {
                val e = result.exceptionOrNull()
                _state.update { it.copy(isMigrating = false, pendingNewUri = null) }
                // The folder was found empty at pick time but was not empty at move time, so the
                // conflict dialog opens instead of an error snackbar.
                if (e is DestinationNotEmptyException) {
                    // Destination turned out not to be empty.
                    _state.update { it.copy(showConflictDialog = true) }
                } else if (e != null) {
                    // Other failures show their message, or an empty string when the exception has
                    // none.
                    _effects.send(
                        SettingsEffect.ShowSnackbar(
                            app.getString(R.string.settings_vault_move_error, e.message ?: "")
                        )
                    )
                }
            }
        }
    }

    /**
     * User chose "Start Fresh": save the destination URI without moving any data.
     */
    private fun startFresh() {
        val newUri = _state.value.pendingNewUri ?: return
        // Closes both the move-or-fresh dialog and the use-existing dialog, so this one event
        // serves as the confirm action of either.
        _state.update { it.copy(showMoveOrFreshDialog = false, showUseExistingVaultDialog = false) }
        viewModelScope.launch {
            // No data is copied. The new folder becomes the vault with whatever it already holds.
            preferences.setVaultUri(newUri.toString())
            _state.update { it.copy(pendingNewUri = null) }
            getApplication<CalrezaApplication>().notifyVaultMigrated()
        }
    }

    companion object {
        private const val TAG = "SettingsViewModel"
        /**
         * Used by the stateIn sharing policy above.
         */
        private const val STOP_TIMEOUT_MILLIS = 5_000L
        /**
         * The quiet period a currency choice must survive before it is saved.
         */
        private const val CURRENCY_CHANGE_DELAY_MILLIS = 400L
    }
}
