package com.calreza.data.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * [BillingClientProvider] that builds the real Google Play Billing 8 client. Pending purchases
 * are enabled for one-time products, which Play Billing 8 requires for in-app purchases.
 */
class DefaultBillingClientProvider(private val context: Context) : BillingClientProvider {
    override fun provide(listener: PurchasesUpdatedListener): BillingClient =
        BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
}
