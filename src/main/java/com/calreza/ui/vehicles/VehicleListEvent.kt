/*
 * The sealed set of user actions on the vehicle list screen, so handlers can match them
 * exhaustively with when. Only SelectVehicle and RequestDeleteVehicle carry a vehicle id.
 */
package com.calreza.ui.vehicles

sealed class VehicleListEvent {
    object AddVehicle : VehicleListEvent()
    data class SelectVehicle(val vehicleId: String) : VehicleListEvent()
    data class RequestDeleteVehicle(val vehicleId: String) : VehicleListEvent()
    /**
     * This carries no id, so the handler must already know which vehicle to delete.
     */
    object ConfirmDeleteVehicle : VehicleListEvent()
    object DismissDeleteConfirm : VehicleListEvent()
    object OpenSettings : VehicleListEvent()
    object DismissError : VehicleListEvent()
    object BlockedWriteAttempted : VehicleListEvent()
    object DismissPaywallSheet : VehicleListEvent()
    object ConsentEnabled : VehicleListEvent()
    object ConsentNotNow : VehicleListEvent()
    object DismissConsentDialog : VehicleListEvent()
}
