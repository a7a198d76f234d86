/*
 * Defines the closed set of user actions for a vehicle detail screen, so a `when` over them can be
 * exhaustive; each deletion is split into request, confirm and dismiss steps.
 */
package com.calreza.ui.records

sealed class VehicleDetailEvent {
    object AddRecord : VehicleDetailEvent()
    object EditVehicle : VehicleDetailEvent()
    object RequestDeleteVehicle : VehicleDetailEvent()
    object ConfirmDeleteVehicle : VehicleDetailEvent()
    object DismissDeleteVehicle : VehicleDetailEvent()
    data class SelectRecord(val recordId: String) : VehicleDetailEvent()
    data class RequestDeleteRecord(val recordId: String) : VehicleDetailEvent()
    /**
     * Carries no id, so its handler must keep the one given by the earlier RequestDeleteRecord.
     */
    object ConfirmDeleteRecord : VehicleDetailEvent()
    object DismissDeleteRecord : VehicleDetailEvent()
    object DismissError : VehicleDetailEvent()
    object BlockedWriteAttempted : VehicleDetailEvent()
    object DismissPaywallSheet : VehicleDetailEvent()
}
