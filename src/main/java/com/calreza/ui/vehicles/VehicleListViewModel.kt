/*
 * Drives the vehicle list screen by keeping one VehicleListState in a state flow, sending one-shot
 * navigation effects through a channel, and turning UI events into state changes, repository
 * deletes and preference writes. On creation it reads the stored preferences once and either
 * applies the stored vault and starts collecting vehicles, or sends the user to setup. It mirrors
 * gate flags into state, and later premium emissions can close an open paywall sheet and replay a
 * deferred add-vehicle navigation. The paywall flag and that deferred intent are both written to
 * the SavedStateHandle, so they survive process recreation.
 */
package com.calreza.ui.vehicles

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.calreza.CalrezaApplication
import com.calreza.data.preferences.AppPreferencesStore
import com.calreza.data.repository.VehicleRepository
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VehicleListViewModel(
    private val savedStateHandle: SavedStateHandle,
    dependencies: ViewModelDependencies,
) : GatedViewModel(dependencies) {
    private val repository: VehicleRepository = dependencies.vehicleRepository

    companion object {
        private const val KEY_SHOW_PAYWALL = "showPaywallSheet"
        private const val KEY_PENDING_NAV = "pendingAddNavigation"
    }

    private val preferences: AppPreferencesStore = dependencies.preferences

    /**
     * Only showPaywallSheet is restored from saved state, so a sheet that was open before
     * recreation reopens; every other field starts from VehicleListState's defaults.
     */
    internal val _state = MutableStateFlow(
        VehicleListState(
            showPaywallSheet = savedStateHandle.get<Boolean>(KEY_SHOW_PAYWALL) ?: false,
        ),
    )
    val state: StateFlow<VehicleListState> = _state.asStateFlow()

    /**
     * State replays its latest value to each new collector, whereas each effect is received only
     * once through receiveAsFlow; the buffer lets send return at once unless the buffer is full.
     */
    private val _effects = Channel<VehicleListEffect>(Channel.BUFFERED)
    val effects: Flow<VehicleListEffect> = _effects.receiveAsFlow()

    init {
        // Cold-start routing: open the stored vault or go to setup
        viewModelScope.launch {
            // first() takes a single snapshot, so later preference changes never re-run this
            // routing.
            val prefs = preferences.preferences.first()
            if (prefs.vaultUriString != null) {
                app.applyVaultUri(prefs.vaultUriString)
                _state.update {
                    it.copy(
                        isLoading = true,
                        // Show consent dialog on cold start if the user hasn't answered it yet.
                        showConsentDialog = prefs.crashReportingConsentPromptShownVersion < 1,
                    )
                }
                // Vehicles are collected only on this branch, after applyVaultUri has run; with no
                // stored vault, nothing is ever collected.
                collectVehicles()
            } else {
                _state.update { it.copy(isLoading = false) }
                _effects.send(VehicleListEffect.NavigateToSetup)
            }
        }

        // Mirror gate flags into state
        appGate.isReadOnly
            .onEach { readOnly -> _state.update { it.copy(isReadOnly = readOnly) } }
            .launchIn(viewModelScope)

        appGate.hasPendingPurchase
            .onEach { pending -> _state.update { it.copy(isPremiumPending = pending) } }
            .launchIn(viewModelScope)

        // React to premium becoming true (the initial emission is skipped): close paywall and fire
        // deferred navigation
        VehicleListViewModelSpecialInlinedFilterClosure(appGate.isPremium.drop(1))
            .onEach {
                // getAndUpdate returns the previous state, so wasSheetVisible is true only when
                // this emission actually closed the sheet; if it was already closed, the state
                // stays unchanged and nothing else happens.
                val wasSheetVisible = _state.getAndUpdate { s ->
                    if (s.showPaywallSheet) s.copy(showPaywallSheet = false) else s
                }.showPaywallSheet

                if (wasSheetVisible) {
                    savedStateHandle[KEY_SHOW_PAYWALL] = false
                    // Only the free-tier branch of tryNavigateToAdd sets this flag, so a sheet
                    // opened from read-only mode just closes without navigating.
                    if (pendingAddNavigation) {
                        pendingAddNavigation = false
                        _effects.send(VehicleListEffect.NavigateToAddVehicle)
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * There is no in-memory copy: every read and write goes through the SavedStateHandle, and the
     * value defaults to false when the key is absent.
     */
    private var pendingAddNavigation: Boolean
        get() = savedStateHandle[KEY_PENDING_NAV] ?: false
        set(value) { savedStateHandle[KEY_PENDING_NAV] = value }

    private fun collectVehicles() {
        viewModelScope.launch {
            repository.observeVehicles()
                .collect(VehiclePreviewsCollector(this@VehicleListViewModel))
        }
    }

    fun onEvent(event: VehicleListEvent) {
        when (event) {
            is VehicleListEvent.AddVehicle -> tryNavigateToAdd()

            is VehicleListEvent.SelectVehicle ->
                viewModelScope.launch { _effects.send(VehicleListEffect.NavigateToVehicle(event.vehicleId)) }

            is VehicleListEvent.RequestDeleteVehicle ->
                _state.update { it.copy(confirmDeleteVehicleId = event.vehicleId) }

            is VehicleListEvent.ConfirmDeleteVehicle -> {
                // With no vehicle awaiting confirmation, for example after a repeated confirm tap,
                // onEvent returns without doing anything.
                val id = _state.value.confirmDeleteVehicleId ?: return
                // The dialog and any earlier error are cleared before the delete starts, so only a
                // fresh failure is shown.
                _state.update { it.copy(confirmDeleteVehicleId = null, deleteError = null) }
                viewModelScope.launch {
                    runCatching { repository.deleteVehicle(id) }
                        .onFailure { e -> _state.update { it.copy(deleteError = e.message) } }
                }
            }

            is VehicleListEvent.DismissDeleteConfirm ->
                _state.update { it.copy(confirmDeleteVehicleId = null) }

            is VehicleListEvent.OpenSettings ->
                viewModelScope.launch { _effects.send(VehicleListEffect.NavigateToSettings) }

            is VehicleListEvent.DismissError ->
                _state.update { it.copy(deleteError = null) }


            is VehicleListEvent.BlockedWriteAttempted -> {
                // This updates both the state and the saved handle but leaves pendingAddNavigation
                // as it is.
                _state.update { it.copy(showPaywallSheet = true) }
                savedStateHandle[KEY_SHOW_PAYWALL] = true
            }

            is VehicleListEvent.DismissPaywallSheet -> {
                _state.update { it.copy(showPaywallSheet = false) }
                savedStateHandle[KEY_SHOW_PAYWALL] = false
                // Dropping the deferred intent here means a later premium emission only closes
                // nothing and never navigates.
                pendingAddNavigation = false
            }

            is VehicleListEvent.ConsentEnabled -> {
                _state.update { it.copy(showConsentDialog = false) }
                viewModelScope.launch {
                    // The decision is recorded before enableSentryNow in the same coroutine, so if
                    // the write throws, Sentry is not enabled.
                    preferences.recordConsentDecision(enabled = true)
                    getApplication<CalrezaApplication>().enableSentryNow()
                }
            }
            is VehicleListEvent.ConsentNotNow -> {
                _state.update { it.copy(showConsentDialog = false) }
                viewModelScope.launch {
                    preferences.recordConsentDecision(enabled = false)
                }
            }
            is VehicleListEvent.DismissConsentDialog -> {
                _state.update { it.copy(showConsentDialog = false) }
                viewModelScope.launch {
                    // Dismissal without a decision: only mark the prompt as shown.
                    preferences.setCrashReportingConsentPromptShownVersion(1)
                }
            }
        }
    }

    /**
     * The checks run in order, so read-only wins over the free-tier limit. For example, a free
     * user with one vehicle in read-only mode gets the sheet without a remembered intent. A free
     * user with zero vehicles navigates, and so does a premium user with three.
     */
    private fun tryNavigateToAdd() {
        when {
            // Read-only mode: block adds and show the paywall sheet
            appGate.isReadOnly.value -> {
                _state.update { it.copy(showPaywallSheet = true) }
                savedStateHandle[KEY_SHOW_PAYWALL] = true
            }
            // Free tier already has one vehicle → show paywall, remember the intent
            _state.value.vehicles.size >= 1 && !appGate.isPremium.value -> {
                _state.update { it.copy(showPaywallSheet = true) }
                savedStateHandle[KEY_SHOW_PAYWALL] = true
                // The intent is remembered so that the premium handler in init can send
                // NavigateToAddVehicle once the upgrade closes the sheet.
                pendingAddNavigation = true
            }

            // Otherwise, proceed with navigation
            else -> viewModelScope.launch { _effects.send(VehicleListEffect.NavigateToAddVehicle) }
        }
    }
}
