/*
 * Closed set of launch outcomes; only Error carries a numeric response code.
 */
package com.calreza.data.billing

sealed interface BillingLaunchResult {
    data object Success : BillingLaunchResult
    data object BillingUnavailable : BillingLaunchResult
    data class Error(val responseCode: Int) : BillingLaunchResult
}
