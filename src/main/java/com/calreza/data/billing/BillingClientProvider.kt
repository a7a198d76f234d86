/*
 * Builds a BillingClient wired to the given listener for purchase updates.
 */
package com.calreza.data.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener

interface BillingClientProvider {
    fun provide(listener: PurchasesUpdatedListener): BillingClient
}
