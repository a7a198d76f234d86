/*
 * Publishes premium and pending-purchase status as StateFlows, alongside connection start and end,
 * purchase launch, restore and refresh operations; launching a purchase needs an Activity.
 */
package com.calreza.data.billing

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

interface BillingManager {

    val isPremium: StateFlow<Boolean>
    val hasPendingPurchase: StateFlow<Boolean>

    fun startConnection()
    fun endConnection()
    fun launchPremiumPurchaseFlow(activity: Activity): BillingLaunchResult
    suspend fun restorePurchases(): RestoreResult
    fun refresh()
}
