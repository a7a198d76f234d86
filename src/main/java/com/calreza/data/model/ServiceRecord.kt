package com.calreza.data.model

import kotlinx.serialization.Serializable

/**
 * A service record as stored in vehicles/<vehicleId>/records/<id>.json. [date] is an ISO
 * yyyy-MM-dd date, [attachments] holds the file names kept in the record's attachment folder.
 */
@Serializable
data class ServiceRecord(
    val id: String,
    val vehicleId: String,
    val date: String,
    val odometer: Int = 0,
    val category: String,
    val performer: String? = null,
    val cost: Double? = null,
    val currency: String? = null,
    val notes: String? = null,
    val attachments: List<String> = emptyList(),
    val workItems: List<WorkItem> = emptyList(),
    val createdAt: String,
    val updatedAt: String,
)
