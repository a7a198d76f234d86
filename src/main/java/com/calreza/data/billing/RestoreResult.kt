package com.calreza.data.billing

/**
 * Outcome of a purchase restore.
 *
 * Sealed interface lets the caller branch on the outcome and extract data via
 * pattern-matching. This type carries no UI text.
 */
sealed interface RestoreResult {

    /**
     * @param hadPurchase `true` when at least one purchase was restored,
     *   `false` when no active purchase was found.
     */
    data class Success(val hadPurchase: Boolean) : RestoreResult

    /** Billing was not available for the restore. */
    data object BillingUnavailable : RestoreResult

    /**
     * Billing returned a non-OK response code.
     *
     * @property responseCode Raw billing response code, for diagnostics.
     */
    data class Error(val responseCode: Int) : RestoreResult
}
