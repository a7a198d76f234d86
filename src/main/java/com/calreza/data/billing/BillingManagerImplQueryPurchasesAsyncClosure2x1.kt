/*
 * Bridges the purchase query callback to queryPurchasesAsync by resuming its suspended coroutine
 * with the result code and purchases as a pair.
 */
package com.calreza.data.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

// Resumes the waiting coroutine only if it has not been cancelled in the meantime.
internal class BillingManagerImplQueryPurchasesAsyncClosure2x1(
    private val continuation: CancellableContinuation<Pair<BillingResult, List<Purchase>>>
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        if (continuation.isActive) {
            // Callers destructure the pair and check the response code before using the list.
            continuation.resume(billingResult to purchases)
        }
    }
}
