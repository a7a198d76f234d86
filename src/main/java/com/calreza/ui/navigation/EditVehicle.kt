/*
 * Serializable navigation key carrying one vehicle ID; as a data class, two keys with the same ID
 * are equal.
 */
package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data class EditVehicle(
    val vehicleId: String,
) : NavKey
