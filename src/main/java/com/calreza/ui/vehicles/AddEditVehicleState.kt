package com.calreza.ui.vehicles

import com.calreza.data.model.OdometerUnit

/**
 * Form state of the add/edit vehicle screen. Text fields hold the raw input; the error fields
 * hold a code (null when the field is valid) that the screen turns into its message, while
 * [saveError] is a message shown as it is.
 */
data class AddEditVehicleState(
    val nickname: String = "",
    val make: String = "",
    val model: String = "",
    val year: String = "",
    val vin: String = "",
    val licensePlate: String = "",
    val odometerUnit: OdometerUnit = OdometerUnit.KM,
    val nicknameError: String? = null,
    val yearError: String? = null,
    val vinError: String? = null,
    val saveError: String? = null,
    val isSaving: Boolean = false,
    val isEditMode: Boolean = false,
    val isReadOnly: Boolean = false,
    val isPremiumPending: Boolean = false,
    val showPaywallSheet: Boolean = false,
)
