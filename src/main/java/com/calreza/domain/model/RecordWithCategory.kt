package com.calreza.domain.model

import com.calreza.data.model.ServiceRecord

/**
 * Data class representing a service record paired with its category label.
 * For error records, rawError holds the raw error text.
 */
data class RecordWithCategory(
    val record: ServiceRecord,
    val categoryLabel: String,
    val isError: Boolean = false,
    val rawError: String? = null
)
