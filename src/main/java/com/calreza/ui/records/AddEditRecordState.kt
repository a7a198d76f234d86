/*
 * Holds one immutable snapshot of an add-or-edit record form: the typed inputs, work items,
 * attachments, per-field error messages and flags for open dialogs, sheets and pickers.
 */
package com.calreza.ui.records

import com.calreza.data.model.AttachmentMeta

/**
 * The defaults describe a blank, editable new record in km and USD. Odometer and cost are kept as
 * raw text, and each error field is null when it has no message.
 */
data class AddEditRecordState(
    val date: String = "",
    val odometer: String = "",
    val odometerUnit: String = "km",
    val cost: String = "",
    val currency: String = "USD",
    val performer: String = "",
    val isDiy: Boolean = false,
    val activeWorkItems: List<ActiveWorkItemState> = emptyList(),
    val showBottomSheet: Boolean = false,
    val showCustomDialog: Boolean = false,
    val customDialogInput: String = "",
    val notes: String = "",
    val attachments: List<AttachmentMeta> = emptyList(),
    val isEditMode: Boolean = false,
    val isSaving: Boolean = false,
    val showDatePicker: Boolean = false,
    val dateError: String? = null,
    val odometerError: String? = null,
    val performerError: String? = null,
    val costError: String? = null,
    val saveError: String? = null,
    val pendingDeleteAttachmentFilename: String? = null,
    val isReadOnly: Boolean = false,
    val isPremiumPending: Boolean = false,
    val showPaywallSheet: Boolean = false
)
