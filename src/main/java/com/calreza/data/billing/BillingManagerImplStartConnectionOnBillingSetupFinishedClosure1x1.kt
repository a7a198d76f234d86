/*
 * Queries existing purchases after each successful billing setup, so premium state is refreshed on
 * every connection.
 */
package com.calreza.data.billing

import kotlinx.coroutines.CoroutineScope

internal class BillingManagerImplStartConnectionOnBillingSetupFinishedClosure1x1(
    private val billingManager: BillingManagerImpl
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        billingManager.queryPurchases()
    }
}
