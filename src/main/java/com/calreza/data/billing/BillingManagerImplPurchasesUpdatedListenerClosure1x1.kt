/*
 * Runs processPurchases for the list delivered by a successful purchase update.
 */
package com.calreza.data.billing

import com.android.billingclient.api.Purchase

import kotlinx.coroutines.CoroutineScope

internal class BillingManagerImplPurchasesUpdatedListenerClosure1x1(
    private val billingManager: BillingManagerImpl,
    private val purchases: List<Purchase>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null list becomes empty, which clears both derived flags.
        billingManager.processPurchases(purchases.orEmpty())
    }
}
