/*
 * Billing override modes; a missing or unknown stored name is read as NONE.
 */
package com.calreza.data.preferences

enum class DebugBillingOverrideMode {
    NONE,
    FORCE_FREE,
    FORCE_PREMIUM,
    FORCE_PENDING,
}
