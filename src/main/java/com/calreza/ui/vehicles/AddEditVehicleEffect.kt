package com.calreza.ui.vehicles

/**
 * Effects for Add/Edit Vehicle.
 * Handle navigation and clipboard feedback.
 */
sealed class AddEditVehicleEffect {
    object NavigateBack : AddEditVehicleEffect()
    object VinCopied : AddEditVehicleEffect()
}
