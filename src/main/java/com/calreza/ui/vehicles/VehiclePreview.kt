package com.calreza.ui.vehicles

/**
 * One card of the vehicle list, already shaped for display: [year] is blank when unknown and
 * [lastServiceDate] is the formatted date of the latest service, or null when there is none.
 */
data class VehiclePreview(
    val id: String,
    val nickname: String,
    val make: String,
    val model: String,
    val year: String,
    val lastServiceDate: String?,
)
