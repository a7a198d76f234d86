/*
 * Lists each destination the vehicle detail screen can request, and each carries the ids that
 * destination needs.
 */
package com.calreza.ui.records

/**
 * One-shot navigation effects of the vehicle detail screen.
 */
sealed class VehicleDetailEffect {
    data class NavigateToAddRecord(val vehicleId: String) : VehicleDetailEffect()
    data class NavigateToRecord(val vehicleId: String, val recordId: String) : VehicleDetailEffect()
    data class NavigateToEditVehicle(val vehicleId: String) : VehicleDetailEffect()
    /**
     * Needs no ids, so one shared object instance serves every back request.
     */
    object NavigateBack : VehicleDetailEffect()
}
