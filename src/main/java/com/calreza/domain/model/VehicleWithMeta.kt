package com.calreza.domain.model

import com.calreza.data.model.Vehicle

/**
 * Data class for vehicle list with service metadata.
 */
data class VehicleWithMeta(
    val vehicle: Vehicle,
    val lastServiceDate: String?,
    val recordCount: Int
)
