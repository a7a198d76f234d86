package com.calreza.ui.vehicles

import com.calreza.data.model.OdometerUnit

/** Typed form events sent from the add/edit vehicle screen to its ViewModel. */
sealed class AddEditVehicleEvent {
    data class NicknameChanged(val value: String)        : AddEditVehicleEvent()
    data class MakeChanged(val value: String)            : AddEditVehicleEvent()
    data class ModelChanged(val value: String)           : AddEditVehicleEvent()
    /**
     * Year arrives as the raw field text, so an empty or partly typed value can be sent before any
     * parsing.
     */
    data class YearChanged(val value: String)            : AddEditVehicleEvent()
    data class VinChanged(val value: String)             : AddEditVehicleEvent()
    data class LicensePlateChanged(val value: String)    : AddEditVehicleEvent()
    data class OdometerUnitChanged(val unit: OdometerUnit) : AddEditVehicleEvent()
    /**
     * Payload-free actions are single objects, so every send shares one instance.
     */
    object CopyVin                                       : AddEditVehicleEvent()
    object Save                                          : AddEditVehicleEvent()
    /** Fired when a write is blocked. */
    object BlockedWriteAttempted                         : AddEditVehicleEvent()
    /** Dismisses the paywall bottom sheet. */
    object DismissPaywallSheet                          : AddEditVehicleEvent()
}
