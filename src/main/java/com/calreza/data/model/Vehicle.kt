package com.calreza.data.model

import kotlinx.serialization.Serializable

/**
 * A vehicle as stored in vehicles/<id>/vehicle.json. [lastServiceDate] and [recordCount]
 * summarise the vehicle's records and are kept up to date whenever a record changes.
 */
@Serializable
data class Vehicle(
    val id: String,
    val nickname: String,
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val vin: String? = null,
    val licensePlate: String? = null,
    val odometerUnit: OdometerUnit = OdometerUnit.KM,
    val createdAt: String,
    val lastServiceDate: String? = null,
    val recordCount: Int = 0,
)
