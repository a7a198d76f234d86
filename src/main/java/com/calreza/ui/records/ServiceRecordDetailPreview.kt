/*
 * Holds one service record as display-ready strings, where cost and notes may be null, plus its
 * attachment previews.
 */
package com.calreza.ui.records

internal data class ServiceRecordDetailPreview(
    val id: String,
    val odometer: String,
    val cost: String?,
    val category: String,
    val dateString: String,
    val performer: String,
    val notes: String?,
    val attachments: List<AttachmentPreview>,
)
