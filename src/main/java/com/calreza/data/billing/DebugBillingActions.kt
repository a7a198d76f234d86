/*
 * Debug operations that set the premium state directly, without a purchase query.
 */
package com.calreza.data.billing

interface DebugBillingActions {
    suspend fun simulatePurchaseSuccess()
    suspend fun resetBillingState()
}
