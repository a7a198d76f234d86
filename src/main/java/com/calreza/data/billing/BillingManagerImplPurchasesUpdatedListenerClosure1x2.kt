/*
 * Queries purchases again after Play reports the item as already owned, instead of using the
 * update's list.
 */
package com.calreza.data.billing

import kotlinx.coroutines.CoroutineScope

internal class BillingManagerImplPurchasesUpdatedListenerClosure1x2(
    private val billingManager: BillingManagerImpl
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        billingManager.queryPurchases()
    }
}
