/*
 * Serializable navigation key holding only a vehicleId, so two keys with the same ID compare equal
 * as data classes.
 */
package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class VehicleDetail(val vehicleId: String) : NavKey
