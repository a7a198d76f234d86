/*
 * View model for one vehicle's detail screen: it turns screen events into state changes, one-off
 * effects and repository deletes. Screen data lives in a single StateFlow of VehicleDetailState
 * that every path changes through update with copy. From init onward, two app-gate flags are
 * mirrored into that state, and the vehicle and its records are collected for as long as
 * viewModelScope lives. Write events go through guardWrites. Each delete takes two steps: a
 * request event stores what to delete and shows a confirmation, and the matching confirm event
 * reads it back and clears it.
 */
package com.calreza.ui.records

import androidx.lifecycle.viewModelScope
import com.calreza.data.repository.RecordRepository
import com.calreza.data.repository.VehicleRepository
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Vehicle detail screen. Watches a single vehicle and its maintenance
 * records; owns delete-vehicle and delete-record flows.
 */
class VehicleDetailViewModel(
    internal val vehicleId: String,
    dependencies: ViewModelDependencies,
) : GatedViewModel(dependencies) {

    private val vehicleRepo = dependencies.vehicleRepository
    private val recordRepo = dependencies.recordRepository

    internal val _state = MutableStateFlow(VehicleDetailState())
    val state: StateFlow<VehicleDetailState> = _state.asStateFlow()

    /**
     * The buffered channel lets a send return at once until the buffer fills, and receiveAsFlow
     * hands each effect to one collector only, so an effect is not replayed to a later collector.
     */
    internal val _effects = Channel<VehicleDetailEffect>(Channel.BUFFERED)
    val effects: Flow<VehicleDetailEffect> = _effects.receiveAsFlow()

    internal var hasNavigatedBack = false

    init {
        // Each gate flag is copied into state whenever it emits, so the screen can read isReadOnly
        // and isPremiumPending from state alone.
        appGate.isReadOnly
            .onEach { value -> _state.update { it.copy(isReadOnly = value) } }
            .launchIn(viewModelScope)

        appGate.hasPendingPurchase
            .onEach { value -> _state.update { it.copy(isPremiumPending = value) } }
            .launchIn(viewModelScope)

        // A failed read only sets the error; a missing vehicle navigates back exactly once.
        viewModelScope.launch {
            vehicleRepo.observeVehicle(vehicleId).collect(ObservedVehicleCollector(this@VehicleDetailViewModel))
        }

        viewModelScope.launch {
            recordRepo.observeRecords(vehicleId).collect(ObservedRecordsCollector(this@VehicleDetailViewModel))
        }
    }

    fun onEvent(event: VehicleDetailEvent) {
        when (event) {
            VehicleDetailEvent.AddRecord -> guardWrites {
                viewModelScope.launch(block = OpenAddRecord(this))
            }

            VehicleDetailEvent.EditVehicle -> guardWrites {
                viewModelScope.launch(block = OpenEditVehicle(this))
            }

            VehicleDetailEvent.RequestDeleteVehicle -> guardWrites {
                _state.update { it.copy(confirmDeleteVehicle = true) }
            }

            VehicleDetailEvent.ConfirmDeleteVehicle -> guardWrites {
                deleteVehicle()
            }

            VehicleDetailEvent.DismissDeleteVehicle -> {
                _state.update { it.copy(confirmDeleteVehicle = false) }
            }

            is VehicleDetailEvent.SelectRecord -> {
                viewModelScope.launch {
                    // send can suspend, so it runs in a coroutine rather than directly in onEvent.
                    _effects.send(
                        VehicleDetailEffect.NavigateToRecord(vehicleId, event.recordId),
                    )
                }
            }

            is VehicleDetailEvent.RequestDeleteRecord -> guardWrites {
                // Only one pending record id is kept, so a second request replaces the first
                // before it is confirmed.
                _state.update { it.copy(confirmDeleteRecordId = event.recordId) }
            }

            VehicleDetailEvent.ConfirmDeleteRecord -> guardWrites {
                deleteRecord()
            }

            VehicleDetailEvent.DismissDeleteRecord -> {
                _state.update { it.copy(confirmDeleteRecordId = null) }
            }

            VehicleDetailEvent.DismissError -> {
                _state.update { it.copy(error = null) }
            }

            VehicleDetailEvent.BlockedWriteAttempted -> {
                _state.update { it.copy(showPaywallSheet = true) }
            }

            VehicleDetailEvent.DismissPaywallSheet -> {
                _state.update { it.copy(showPaywallSheet = false) }
            }
        }
    }

    private fun deleteVehicle() {
        // The dialog is closed and any old error is cleared before the delete starts, so an error
        // shown afterwards belongs to this attempt.
        _state.update { it.copy(confirmDeleteVehicle = false, error = null) }
        viewModelScope.launch {
            try {
                // Success sets nothing here; the vehicle observer sees the change. If the
                // exception has no message, the fixed text below is used.
                vehicleRepo.deleteVehicle(vehicleId)
            } catch (e: Throwable) {
                _state.update {
                    it.copy(error = e.message ?: "Failed to delete vehicle")
                }
            }
        }
    }

    private fun deleteRecord() {
        // The id is read before it is cleared. For example, RequestDeleteRecord("r1") followed by
        // ConfirmDeleteRecord deletes r1, while confirming after a dismiss finds null and returns.
        val rid = _state.value.confirmDeleteRecordId ?: return
        _state.update { it.copy(confirmDeleteRecordId = null, error = null) }
        viewModelScope.launch {
            try {
                // getOrThrow turns a failed Result into an exception, so returned and thrown
                // failures both end in the same error message.
                recordRepo.deleteRecord(vehicleId, rid).getOrThrow()
            } catch (e: Throwable) {
                _state.update {
                    it.copy(error = e.message ?: "Failed to delete record")
                }
            }
        }
    }
}
