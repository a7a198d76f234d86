/*
 * Navigation events for the vehicle list; only NavigateToVehicle carries data, the chosen vehicle
 * ID.
 */
package com.calreza.ui.vehicles

sealed class VehicleListEffect {
    data class NavigateToVehicle(val vehicleId: String) : VehicleListEffect()
    object NavigateToAddVehicle : VehicleListEffect()
    object NavigateToSettings : VehicleListEffect()
    object NavigateToSetup : VehicleListEffect()
}
