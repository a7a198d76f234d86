/*
 * Holds what the record detail screen renders as one immutable value, with a default for every
 * property.
 */
package com.calreza.ui.records

import com.calreza.data.model.AttachmentMeta
import com.calreza.data.model.ServiceRecord

/**
 * By default odometerUnit is km, record, costDisplay and error are null, and every flag is false.
 */
data class RecordDetailState(
    val record: ServiceRecord? = null,
    val categoryLabel: String = "",
    val odometerUnit: String = "km",
    val attachments: List<AttachmentMeta> = emptyList(),
    val confirmDelete: Boolean = false,
    val odometerDisplay: String = "",
    val costDisplay: String? = null,
    val error: String? = null,
    val isReadOnly: Boolean = false,
    val isPremiumPending: Boolean = false,
    val showPaywallSheet: Boolean = false,
)
