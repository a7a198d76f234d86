package com.calreza.data.billing

// Prefers the live billing state and falls back to the cached value.
internal class BillingManagerImplIsPremiumClosure2 : suspend (Boolean?, Boolean?) -> Boolean {
    override suspend fun invoke(
        billingPremium: Boolean?,
        cachedPremium: Boolean?
    ): Boolean = billingPremium ?: cachedPremium ?: false
}
