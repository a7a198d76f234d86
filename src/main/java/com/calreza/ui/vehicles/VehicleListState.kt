/*
 * An immutable snapshot of the vehicle list screen, changed only by copying. By default it shows a
 * loading screen with no vehicles, dialogs or errors.
 */
package com.calreza.ui.vehicles

data class VehicleListState(
    val vehicles: List<VehiclePreview> = emptyList(),
    val isVaultConfigured: Boolean = false,
    val isLoading: Boolean = true,
    val confirmDeleteVehicleId: String? = null,
    val deleteError: String? = null,
    val isReadOnly: Boolean = false,
    val isPremiumPending: Boolean = false,
    val showPaywallSheet: Boolean = false,
    val showConsentDialog: Boolean = false,
)
