/*
 * Backs a screen that shows one vehicle record. It keeps a RecordDetailState that is fed by the
 * app gate's read-only and pending-purchase flows and by the repository's live record, and it
 * sends one-shot effects through a buffered channel. Each record that arrives is turned into
 * display strings for category, odometer and cost before it is stored in state. User events come
 * in through onEvent. Write actions run inside guardWrites, and edit, delete and attachment
 * opening are launched in viewModelScope as blocks that receive this view model.
 */
package com.calreza.ui.records

import androidx.lifecycle.viewModelScope
import com.calreza.data.model.AttachmentMeta
import com.calreza.data.repository.CategoryRepository
import com.calreza.data.repository.VehicleRepository
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import java.text.NumberFormat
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

class RecordDetailViewModel(
    internal val vehicleId: String,
    internal val recordId: String,
    dependencies: ViewModelDependencies,
) : GatedViewModel(dependencies) {

    internal val recordRepo = dependencies.recordRepository
    internal val vehicleRepo: VehicleRepository = dependencies.vehicleRepository
    internal val categoryRepo: CategoryRepository = dependencies.categoryRepository

    internal val _state = MutableStateFlow(RecordDetailState())
    val state: StateFlow<RecordDetailState> = _state.asStateFlow()

    /**
     * Buffered, so a send from the record collector does not wait for the screen to collect; it
     * suspends only once the buffer is full. receiveAsFlow hands each effect to a single
     * collector.
     */
    internal val _effects = Channel<RecordDetailEffect>(Channel.BUFFERED)
    val effects: Flow<RecordDetailEffect> = _effects.receiveAsFlow()

    /**
     * Set the first time the record is seen missing, so repeated null emissions send NavigateBack
     * at most once.
     */
    private var hasNavigatedBack = false

    init {
        appGate.isReadOnly
            .onEach { ro -> _state.update { it.copy(isReadOnly = ro) } }
            .launchIn(viewModelScope)
        appGate.hasPendingPurchase
            .onEach { p -> _state.update { it.copy(isPremiumPending = p) } }
            .launchIn(viewModelScope)
        viewModelScope.launch {
            // Each Result either sets an error or refreshes the display fields. A failure keeps
            // the previously shown record in state.
            recordRepo.observeRecord(vehicleId, recordId).collect { result ->
                result.onFailure { error ->
                    _state.update {
                        it.copy(
                            error = error.message ?: "Failed to read record",
                        )
                    }
                }.onSuccess { record ->
                    if (record == null) {
                        /**
                         * A missing record clears any error left from an earlier failed read
                         * before the screen is left.
                         */
                        _state.update {
                            it.copy(
                                error = null,
                            )
                        }

                        // The record is gone (e.g. deleted); leave the screen only once
                        if (!hasNavigatedBack) {
                            hasNavigatedBack = true
                            _effects.send(RecordDetailEffect.NavigateBack)
                        }
                        return@onSuccess
                    }
                    val categoryLabel = categoryRepo.getCategoryLabel(record.category)
                    // Falls back to "km" when the vehicle lookup returns null or the vehicle has
                    // no unit.
                    val odometerUnit = vehicleRepo.getVehicle(vehicleId)?.odometerUnit?.label ?: "km"
                    val attachments = recordRepo.resolveAttachments(vehicleId, recordId, record.attachments)
                    // Uses the default locale's grouping, so 12345 becomes "12,345 km" in an
                    // English locale.
                    val odometerFormatted = NumberFormat.getInstance().format(record.odometer) + " $odometerUnit"
                    // A null cost leaves costDisplay null. A cost of 12.5 with currency EUR gives
                    // "12.50 EUR", and with a blank currency it gives "12.50".
                    val costFormatted = record.cost?.let {
                        if (!record.currency.isNullOrBlank())
                            "%.2f %s".format(it, record.currency)
                        else
                            "%.2f".format(it)
                    }
                    _state.update {
                        it.copy(
                            record = record,
                            categoryLabel = categoryLabel,
                            odometerUnit = odometerUnit,
                            attachments = attachments,
                            odometerDisplay = odometerFormatted,
                            costDisplay = costFormatted,
                        )
                    }
                }
            }
        }
    }

    fun onEvent(event: RecordDetailEvent) {
        when (event) {
            RecordDetailEvent.EditRecord -> guardWrites {
                viewModelScope.launch(block = OpenEditRecord(this))
            }
            // Only opens the confirmation. Deletion starts on ConfirmDelete.
            RecordDetailEvent.RequestDelete -> guardWrites {
                _state.update { it.copy(confirmDelete = true) }
            }
            RecordDetailEvent.ConfirmDelete -> guardWrites {
                // Hides the dialog and clears any stale error before the delete is launched, so an
                // earlier error does not stay on screen while it runs.
                _state.update { it.copy(confirmDelete = false, error = null) }
                viewModelScope.launch(block = DeleteCurrentRecord(this))
            }
            RecordDetailEvent.DismissDeleteConfirm -> _state.update { it.copy(confirmDelete = false) }
            RecordDetailEvent.DismissError -> _state.update { it.copy(error = null) }
            is RecordDetailEvent.OpenAttachment -> openAttachment(event.meta)
            // Opens the paywall sheet, which stays open until DismissPaywallSheet resets the flag.
            RecordDetailEvent.BlockedWriteAttempted -> _state.update { it.copy(showPaywallSheet = true) }
            RecordDetailEvent.DismissPaywallSheet -> _state.update { it.copy(showPaywallSheet = false) }
        }
    }

    private fun openAttachment(meta: AttachmentMeta) {
        viewModelScope.launch(block = OpenRecordAttachment(meta, this))
    }
}
