package com.calreza.domain

import com.calreza.data.billing.BillingManager
import com.calreza.data.repository.VehicleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Shared paywall gate.
 *
 * Exposes a single [isReadOnly] StateFlow computed from vehicle count + premium
 * status.
 *
 * The free tier allows exactly one vehicle. More than one vehicle gates
 * to read-only unless the user is premium.
 */
class AppGate(
    vehicleRepository: VehicleRepository,
    billingManager: BillingManager,
    scope: CoroutineScope
) {
    val isPremium: StateFlow<Boolean> = billingManager.isPremium
    val hasPendingPurchase: StateFlow<Boolean> = billingManager.hasPendingPurchase

    val isReadOnly: StateFlow<Boolean> =
        combine(vehicleRepository.observeVehicles(), billingManager.isPremium) { vehicles, isPremium ->
            vehicles.size > 1 && !isPremium
        }.stateIn(scope, SharingStarted.Eagerly, false)
}
