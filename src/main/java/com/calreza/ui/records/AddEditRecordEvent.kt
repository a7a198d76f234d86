/*
 * Defines the closed set of user actions the add/edit record screen can emit, one subtype per
 * action. Data classes carry the new input value or target identifier, while the objects carry no
 * data. Because the class is sealed, a `when` over it can cover every case without an else branch.
 */
package com.calreza.ui.records

import android.net.Uri

sealed class AddEditRecordEvent {
    /**
     * Field edits carry the raw text as typed, unparsed, so odometer and cost arrive as strings.
     */
    data class DateChanged(val value: String) : AddEditRecordEvent()
    data class OdometerChanged(val value: String) : AddEditRecordEvent()
    data class CostChanged(val value: String) : AddEditRecordEvent()
    data class CurrencyChanged(val value: String) : AddEditRecordEvent()
    data class PerformerChanged(val value: String) : AddEditRecordEvent()
    data class IsDiyChanged(val value: Boolean) : AddEditRecordEvent()
    data class NotesChanged(val value: String) : AddEditRecordEvent()
    data class AttachmentPicked(val uri: Uri, val filename: String) : AddEditRecordEvent()
    data class RequestDeleteAttachment(val filename: String) : AddEditRecordEvent()
    /**
     * Carries no filename, so confirming relies on the one named by a preceding
     * RequestDeleteAttachment.
     */
    object ConfirmDeleteAttachment : AddEditRecordEvent()
    object DismissDeleteAttachmentConfirm : AddEditRecordEvent()
    data class TogglePredefinedItem(val id: String) : AddEditRecordEvent()
    /**
     * Targets one field by pairing the item id with the field's label.
     */
    data class UpdatePredefinedField(val itemId: String, val fieldLabel: String, val value: String) : AddEditRecordEvent()
    data class UpdateCustomDetails(val id: String, val details: String) : AddEditRecordEvent()
    data class RemoveActiveItem(val id: String) : AddEditRecordEvent()
    object ShowDatePicker : AddEditRecordEvent()
    object HideDatePicker : AddEditRecordEvent()
    object ShowBottomSheet : AddEditRecordEvent()
    object HideBottomSheet : AddEditRecordEvent()
    object ShowCustomDialog : AddEditRecordEvent()
    object HideCustomDialog : AddEditRecordEvent()
    data class CustomDialogInputChanged(val value: String) : AddEditRecordEvent()
    /**
     * Has no payload; the task text comes from earlier CustomDialogInputChanged events.
     */
    object ConfirmCustomTask : AddEditRecordEvent()
    object Save : AddEditRecordEvent()
    object BlockedWriteAttempted : AddEditRecordEvent()
    object DismissPaywallSheet : AddEditRecordEvent()
    object CameraCaptureFailed : AddEditRecordEvent()
}
