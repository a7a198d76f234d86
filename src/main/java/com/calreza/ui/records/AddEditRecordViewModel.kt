/*
 * Backs the screen that creates or edits one service record for a vehicle, keeping every form
 * field, dialog flag and error in a single AddEditRecordState flow that the UI reads and changes
 * only through onEvent. On creation, init mirrors the app gate flags into state, loads unit and
 * currency defaults and, in edit mode, restores the stored record into editable work items.
 * Attachments are written to storage at once under pendingRecordId, so they exist before the
 * record itself is saved. Save validates a state snapshot, sets isSaving and hands that snapshot
 * to SaveRecord; buildRecord turns a snapshot back into a ServiceRecord.
 */
package com.calreza.ui.records

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.calreza.R
import com.calreza.data.model.ServiceRecord
import com.calreza.data.model.WorkItem
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import com.calreza.util.DateFormatter
import com.calreza.util.UuidGenerator
import com.calreza.util.VaultPathHelper
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AddEditRecordViewModel(
    private val vehicleId: String,
    internal val recordId: String?,
    dependencies: ViewModelDependencies,
) : GatedViewModel(dependencies) {

    /**
     * Internal rather than private, so code elsewhere in the module, such as the save block, can
     * reach it.
     */
    internal val recordRepo = dependencies.recordRepository
    private val vehicleRepo = dependencies.vehicleRepository
    private val preferences = dependencies.preferences
    // Reuse the caller-supplied ID for edits; mint a fresh one for new records so
    // attachments can be addressed before the record is persisted.
    internal var pendingRecordId: String = recordId ?: UuidGenerator.generate()

    /**
     * Single source of truth for the form; every handler below changes it through update, so each
     * change is applied atomically to the latest value.
     */
    internal val _state = MutableStateFlow(
        AddEditRecordState(
            date = DateFormatter.today(),
            isEditMode = recordId != null,
        )
    )
    val state: StateFlow<AddEditRecordState> = _state.asStateFlow()

    /**
     * Starts eagerly, so the value is current even before the UI collects; it reads false until
     * SaveEnabledFlow first emits.
     */
    val isSaveEnabled: StateFlow<Boolean> = SaveEnabledFlow(_state)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * A buffered channel read through receiveAsFlow delivers each effect to only one collector,
     * and holds effects sent while nothing is collecting.
     */
    internal val _effects = Channel<AddEditRecordEffect>(Channel.BUFFERED)
    val effects: Flow<AddEditRecordEffect> = _effects.receiveAsFlow()

    // Preserved from loaded record for edits; defaults to now for new records.
    private var originalCreatedAt: String? = null

    init {
        // These two collectors run for the life of viewModelScope and keep the read-only and
        // pending-purchase flags in state in step with the gate.
        appGate.isReadOnly
            .onEach { readOnly -> _state.update { it.copy(isReadOnly = readOnly) } }
            .launchIn(viewModelScope)
        appGate.hasPendingPurchase
            .onEach { pending -> _state.update { it.copy(isPremiumPending = pending) } }
            .launchIn(viewModelScope)
        viewModelScope.launch {
            val prefs = preferences.preferences.first()
            val vehicle = vehicleRepo.getVehicle(vehicleId)
            // The vehicle's own odometer unit wins; the preference default is used only when the
            // vehicle is missing or has no unit.
            val unit = vehicle?.odometerUnit?.label ?: prefs.defaultOdometerUnit.label
            _state.update { it.copy(odometerUnit = unit, currency = prefs.defaultCurrency) }
        }

        if (recordId != null) {
            viewModelScope.launch {
                // A missing record leaves the form at its defaults, with isEditMode still true.
                val record = recordRepo.getRecord(vehicleId, recordId) ?: return@launch
                originalCreatedAt = record.createdAt
                val attachments = recordRepo.resolveAttachments(vehicleId, recordId, record.attachments)
                // Work item ids decide the restored type: an id in PREDEFINED_WORK_ITEMS becomes
                // Predefined with that definition's field labels, and any other id becomes Custom.
                val predefinedIds = PREDEFINED_WORK_ITEMS.map { it.id }.toSet()
                val restoredItems = record.workItems.map { wi ->
                    if (wi.id in predefinedIds) {
                        // Every restored text value is cut to MAX_TEXT_LENGTH, so stored data
                        // longer than the form allows is shortened on load.
                        val def = PREDEFINED_WORK_ITEMS.first { it.id == wi.id }
                        ActiveWorkItemState.Predefined(
                            id = wi.id,
                            name = wi.name.take(MAX_TEXT_LENGTH),
                            fieldLabels = def.fieldLabels,
                            fields = wi.fields.mapValues { it.value.take(MAX_TEXT_LENGTH) },
                        )
                    } else {
                        // A custom item keeps only its "Details" field; buildRecord writes the
                        // details back under that same key.
                        ActiveWorkItemState.Custom(
                            id = wi.id,
                            name = wi.name.take(MAX_TEXT_LENGTH),
                            details = (wi.fields["Details"] ?: "").take(MAX_TEXT_LENGTH),
                        )
                    }
                }
                // A record with no work items but a category other than "other" gets one empty
                // predefined item for that category. This mirrors buildRecord, which uses the
                // first predefined item's id as the category. If the category matches no
                // definition, the list stays empty.
                val activeWorkItems = if (restoredItems.isEmpty() && record.category != "other") {
                    val def = PREDEFINED_WORK_ITEMS.firstOrNull { it.id == record.category }
                    if (def != null) listOf(ActiveWorkItemState.Predefined(def.id, def.name, def.fieldLabels))
                    else emptyList()
                } else {
                    restoredItems
                }
                // A stored DIY performer is shown as the DIY flag with an empty performer field,
                // rather than as text.
                val isDiy = isDiyPerformer(record.performer)
                _state.update { s ->
                    s.copy(
                        date = record.date,
                        odometer = record.odometer.toString(),
                        cost = record.cost?.toString() ?: "",
                        currency = record.currency ?: s.currency,
                        performer = if (isDiy) "" else (record.performer ?: "").take(MAX_TEXT_LENGTH),
                        isDiy = isDiy,
                        notes = (record.notes ?: "").take(MAX_NOTES_LENGTH),
                        activeWorkItems = activeWorkItems,
                        attachments = attachments,
                    )
                }
            }
        }
    }

    fun onEvent(event: AddEditRecordEvent) {
        // Each field change also clears that field's error, so a validation message disappears as
        // soon as the user edits the field.
        when (event) {
            is AddEditRecordEvent.DateChanged           -> _state.update { it.copy(date = event.value, dateError = null) }
            is AddEditRecordEvent.OdometerChanged       -> _state.update { it.copy(odometer = event.value, odometerError = null) }
            is AddEditRecordEvent.CostChanged           -> _state.update { it.copy(cost = event.value, costError = null) }
            is AddEditRecordEvent.CurrencyChanged       -> _state.update { it.copy(currency = event.value) }
            is AddEditRecordEvent.PerformerChanged      -> if (event.value.take(MAX_TEXT_LENGTH) != PERFORMER_DIY) {
                _state.update { it.copy(performer = event.value.take(MAX_TEXT_LENGTH), performerError = null) }
            }
            is AddEditRecordEvent.IsDiyChanged          -> _state.update { s ->
                s.copy(isDiy = event.value, performer = if (event.value) "" else s.performer, performerError = null)
            }
            is AddEditRecordEvent.NotesChanged          -> _state.update { it.copy(notes = event.value.take(MAX_NOTES_LENGTH)) }

            is AddEditRecordEvent.AttachmentPicked -> guardWrites {
                // Attachment picks and deletes run inside guardWrites, while dismissing the delete
                // confirmation does not.
                handleAttachmentPicked(event.uri, event.filename)
            }
            is AddEditRecordEvent.RequestDeleteAttachment -> guardWrites {
                _state.update { it.copy(pendingDeleteAttachmentFilename = event.filename) }
            }
            AddEditRecordEvent.ConfirmDeleteAttachment     -> guardWrites { confirmDeleteAttachment() }
            AddEditRecordEvent.DismissDeleteAttachmentConfirm -> _state.update { it.copy(pendingDeleteAttachmentFilename = null) }

            is AddEditRecordEvent.TogglePredefinedItem -> {
                // The id must be in PREDEFINED_WORK_ITEMS, because first throws
                // NoSuchElementException otherwise. Toggling adds the item with empty fields, or
                // removes it along with any values already entered.
                val def = PREDEFINED_WORK_ITEMS.first { it.id == event.id }
                _state.update { s ->
                    val isAlreadyAdded = s.activeWorkItems.any { it.id == event.id }
                    if (isAlreadyAdded) {
                        s.copy(activeWorkItems = s.activeWorkItems.filter { it.id != event.id })
                    } else {
                        s.copy(
                            activeWorkItems = s.activeWorkItems + ActiveWorkItemState.Predefined(
                                id = def.id,
                                name = def.name,
                                fieldLabels = def.fieldLabels,
                            )
                        )
                    }
                }
            }
            is AddEditRecordEvent.UpdatePredefinedField -> _state.update { s ->
                val updatedItems = s.activeWorkItems.map { item ->
                    if (item is ActiveWorkItemState.Predefined && item.id == event.itemId) {
                        // Map plus replaces the value for a label already present, so each label
                        // holds one value.
                        item.copy(fields = item.fields + (event.fieldLabel to event.value.take(MAX_TEXT_LENGTH)))
                    } else item
                }
                s.copy(activeWorkItems = updatedItems)
            }
            is AddEditRecordEvent.UpdateCustomDetails -> _state.update { s ->
                val updatedItems = s.activeWorkItems.map { item ->
                    if (item is ActiveWorkItemState.Custom && item.id == event.id) {
                        item.copy(details = event.details.take(MAX_TEXT_LENGTH))
                    } else item
                }
                s.copy(activeWorkItems = updatedItems)
            }
            is AddEditRecordEvent.RemoveActiveItem -> _state.update { s ->
                s.copy(activeWorkItems = s.activeWorkItems.filter { it.id != event.id })
            }

            AddEditRecordEvent.ShowDatePicker        -> _state.update { it.copy(showDatePicker = true) }
            AddEditRecordEvent.HideDatePicker        -> _state.update { it.copy(showDatePicker = false) }
            AddEditRecordEvent.ShowBottomSheet       -> _state.update { it.copy(showBottomSheet = true) }
            AddEditRecordEvent.HideBottomSheet       -> _state.update { it.copy(showBottomSheet = false) }
            AddEditRecordEvent.ShowCustomDialog      -> _state.update { it.copy(showCustomDialog = true, customDialogInput = "") }
            AddEditRecordEvent.HideCustomDialog      -> _state.update { it.copy(showCustomDialog = false, customDialogInput = "") }
            is AddEditRecordEvent.CustomDialogInputChanged -> _state.update { it.copy(customDialogInput = event.value.take(MAX_TEXT_LENGTH)) }

            AddEditRecordEvent.ConfirmCustomTask -> {
                // A blank or whitespace-only name is ignored and the dialog stays open; the name
                // is trimmed but not cut again, since the input was already limited to
                // MAX_TEXT_LENGTH.
                val name = _state.value.customDialogInput.trim()
                if (name.isNotBlank()) {
                    _state.update { s ->
                        s.copy(
                            showCustomDialog = false,
                            customDialogInput = "",
                            activeWorkItems = s.activeWorkItems + ActiveWorkItemState.Custom(
                                id = UuidGenerator.generate(),
                                name = name,
                            )
                        )
                    }
                }
            }

            AddEditRecordEvent.Save -> save()

            AddEditRecordEvent.BlockedWriteAttempted -> _state.update { it.copy(showPaywallSheet = true) }
            AddEditRecordEvent.DismissPaywallSheet  -> _state.update { it.copy(showPaywallSheet = false) }

            // The capture message is shown through saveError, the same slot used for attachment
            // and save failures.
            AddEditRecordEvent.CameraCaptureFailed -> _state.update {
                val msg = app.getString(R.string.attachment_capture_cancelled)
                it.copy(saveError = msg)
            }
        }
    }

    private fun handleAttachmentPicked(uri: Uri, filename: String) {
        // The name is sanitized before storage, so the stored filename, and the one resolved into
        // state, can differ from the one picked.
        val sanitized = VaultPathHelper.sanitizeFilename(filename)
        viewModelScope.launch {
            // Any failure in the store or resolve step puts the exception message into saveError,
            // and the attachment list is left unchanged.
            runCatching {
                // Store the file right away under the pending record ID.
                recordRepo.addAttachment(vehicleId, pendingRecordId, uri, sanitized)
                val resolved = recordRepo
                    .resolveAttachments(vehicleId, pendingRecordId, listOf(sanitized))
                    .first()
                _state.update { it.copy(attachments = it.attachments + resolved) }
            }.onFailure { e ->
                _state.update { it.copy(saveError = e.message) }
            }
        }
    }

    private fun confirmDeleteAttachment() {
        // Clearing the pending filename first closes the confirmation before the delete starts.
        val filename = _state.value.pendingDeleteAttachmentFilename ?: return
        _state.update { it.copy(pendingDeleteAttachmentFilename = null) }
        viewModelScope.launch {
            runCatching { recordRepo.deleteAttachment(vehicleId, pendingRecordId, filename) }
            // Local state is updated even when the delete fails.
            _state.update { s ->
                s.copy(attachments = s.attachments.filter { it.filename != filename })
            }
        }
    }

    // --- Save / Build / Validate ---

    private fun validate(s: AddEditRecordState): Boolean {
        // All four checks run without short-circuiting, so every invalid field gets its error in
        // one pass. The error codes are written into _state, not into the passed snapshot.
        val dateOk = validateDate(s)
        val odoOk = validateOdometer(s)
        val performerOk = validatePerformer(s)
        val costOk = validateCost(s)
        return dateOk && odoOk && performerOk && costOk
    }

    private fun validateDate(s: AddEditRecordState): Boolean {
        if (s.date.isBlank()) {
            _state.update { it.copy(dateError = "required") }
            return false
        }
        return true
    }

    private fun validateOdometer(s: AddEditRecordState): Boolean {
        // Negative values, blanks and non-numbers such as "12a" give "invalid". Values above
        // 9,999,999 give "invalid_odometer_max".
        val odo = s.odometer.trim().toLongOrNull()
        return when {
            odo == null || odo < 0L -> {
                _state.update { it.copy(odometerError = "invalid") }
                false
            }
            odo > MAX_ODOMETER -> {
                _state.update { it.copy(odometerError = "invalid_odometer_max") }
                false
            }
            else -> true
        }
    }

    private fun validatePerformer(s: AddEditRecordState): Boolean {
        // A DIY record needs no performer name.
        if (!s.isDiy && s.performer.isBlank()) {
            _state.update { it.copy(performerError = "required") }
            return false
        }
        return true
    }

    private fun validateCost(s: AddEditRecordState): Boolean {
        // An empty cost is allowed; buildRecord then stores a null cost and a null currency.
        if (s.cost.isBlank()) return true
        val trimmed = s.cost.trim()
        // For "12.345": the regex fails, the value 12.345 is in range and has 3 decimals, so the
        // error is "invalid_cost_decimals". For "-5" or "1,000": the value is out of range or
        // unparseable, so the error is "invalid_cost".
        if (!COST_FORMAT_REGEX.matches(trimmed)) {
            val value = trimmed.toDoubleOrNull()
            if (value != null && value >= 0.0 && value <= MAX_COST) {
                // In range but not in the expected format: report too many decimals
                // when that is the cause.
                val decimals = trimmed.substringAfter('.', "").length
                val msg = if (trimmed.contains('.') && decimals > 2) "invalid_cost_decimals"
                          else "invalid_cost"
                _state.update { it.copy(costError = msg) }
            } else {
                _state.update { it.copy(costError = "invalid_cost") }
            }
            return false
        }
        // Text that matches the format can still be too large. For example, "1000000" passes the
        // regex but exceeds MAX_COST.
        val value = trimmed.toDoubleOrNull()
        return when {
            value == null || value > MAX_COST -> {
                _state.update { it.copy(costError = "invalid_cost") }
                false
            }
            else -> true
        }
    }

    /** Assembles a [ServiceRecord] from the current [AddEditRecordState] snapshot. */
    internal fun buildRecord(s: AddEditRecordState): ServiceRecord {
        val workItems = s.activeWorkItems.map { item ->
            when (item) {
                is ActiveWorkItemState.Predefined -> WorkItem(
                    id = item.id,
                    name = item.name,
                    fields = item.fields,
                )
                is ActiveWorkItemState.Custom -> WorkItem(
                    id = item.id,
                    name = item.name,
                    fields = if (item.details.isNotBlank()) mapOf("Details" to item.details) else emptyMap(),
                )
            }
        }
        // The first predefined item in list order sets the category; records with only custom
        // items, or no items, get "other".
        val primaryCategory = s.activeWorkItems
            .filterIsInstance<ActiveWorkItemState.Predefined>()
            .firstOrNull()
            ?.id ?: "other"
        val now = DateFormatter.nowIso()
        val costValue = s.cost.trim().toDoubleOrNull()
        return ServiceRecord(
            id = pendingRecordId,
            vehicleId = vehicleId,
            date = s.date,
            odometer = s.odometer.trim().toInt(),
            category = primaryCategory,
            performer = if (s.isDiy) PERFORMER_DIY else s.performer.trim(),
            cost = costValue,
            currency = if (costValue != null && s.currency.trim().isNotBlank()) s.currency.trim() else null,
            notes = s.notes.trim().ifBlank { null },
            attachments = s.attachments.map { it.filename },
            workItems = workItems,
            createdAt = originalCreatedAt ?: now,
            updatedAt = now,
        )
    }

    private fun save() = guardWrites {
        // The state is read once; the save then uses this validated snapshot, so edits made while
        // saving do not reach the stored record.
        val s = _state.value
        if (!validate(s)) return@guardWrites

        // isSaving is set and the old error cleared before the save coroutine starts.
        _state.update { it.copy(isSaving = true, saveError = null) }
        viewModelScope.launch(block = SaveRecord(this@AddEditRecordViewModel, s))
    }

    companion object {
        // Digits with an optional one- or two-digit decimal part.
        private val COST_FORMAT_REGEX = Regex("^\\d+(\\.\\d{1,2})?$")
        const val MAX_TEXT_LENGTH   = 50
        /**
         * This matches the odometer limit enforced in validateOdometer.
         */
        const val MAX_ODOMETER      = 9_999_999
        const val MAX_COST          = 999_999.99
        /**
         * Notes are cut to this length on load and on every change.
         */
        const val MAX_NOTES_LENGTH  = 1000
    }
}
