package com.calreza.data.billing

import com.calreza.data.preferences.DebugBillingOverrideMode

// A forced-pending debug override reports a pending purchase regardless of billing state.
internal class BillingManagerImplHasPendingPurchaseClosure : suspend (Boolean, DebugBillingOverrideMode) -> Boolean {
    override suspend fun invoke(
        billingPending: Boolean,
        overrideMode: DebugBillingOverrideMode
    ): Boolean = overrideMode == DebugBillingOverrideMode.FORCE_PENDING || billingPending
}
