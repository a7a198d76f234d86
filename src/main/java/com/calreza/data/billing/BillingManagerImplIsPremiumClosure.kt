/*
 * Computes isPremium when a debug override is available.
 */
package com.calreza.data.billing

import com.calreza.data.preferences.DebugBillingOverrideMode

// Debug overrides win; otherwise the live billing state, then the cached value, decide.
internal class BillingManagerImplIsPremiumClosure : suspend (Boolean?, Boolean?, DebugBillingOverrideMode) -> Boolean {
    override suspend fun invoke(
        billingPremium: Boolean?,
        cachedPremium: Boolean?,
        overrideMode: DebugBillingOverrideMode
    ): Boolean = when (overrideMode) {
        DebugBillingOverrideMode.FORCE_FREE -> false
        DebugBillingOverrideMode.FORCE_PREMIUM -> true
        // A forced pending state never unlocks premium.
        DebugBillingOverrideMode.FORCE_PENDING -> false
        // Example: billing null with cache true gives true; billing false with cache true gives
        // false.
        DebugBillingOverrideMode.NONE -> billingPremium ?: cachedPremium ?: false
    }
}
