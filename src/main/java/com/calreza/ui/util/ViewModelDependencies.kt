/*
 * Bundles the application's shared services so that a ViewModel receives them through one
 * constructor argument instead of many. ViewModelFactory builds a new instance on each create call
 * from the application's own fields, and the ViewModels read what they need from it.
 */
package com.calreza.ui.util

import com.calreza.CalrezaApplication
import com.calreza.data.billing.BillingManager
import com.calreza.data.preferences.AppPreferencesStore
import com.calreza.data.repository.CategoryRepository
import com.calreza.data.repository.RecordRepository
import com.calreza.data.repository.VehicleRepository
import com.calreza.data.storage.VaultStorage
import com.calreza.domain.AppGate

/**
 * Holds all dependencies handed to ViewModels as direct references.
 */
class ViewModelDependencies(
    val app: CalrezaApplication,
    val appGate: AppGate,
    val vehicleRepository: VehicleRepository,
    val recordRepository: RecordRepository,
    val categoryRepository: CategoryRepository,
    val vaultStorage: VaultStorage,
    val preferences: AppPreferencesStore,
    val billingManager: BillingManager,
    val debugBillingOverride: com.calreza.data.billing.DebugBillingOverride?,
    val sentryWrapper: com.calreza.util.SentryWrapper
) {
    /**
     * The companion object has no members of its own; it only gives the type a named receiver that
     * companion extension functions can attach to.
     */
    companion object
}
