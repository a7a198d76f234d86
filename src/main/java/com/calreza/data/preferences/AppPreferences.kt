/*
 * Bundles app settings into one immutable value whose defaults fill any omitted field, alongside a
 * constant consent version number.
 */
package com.calreza.data.preferences

import com.calreza.data.model.OdometerUnit

data class AppPreferences(
    val vaultUriString: String? = null,
    val defaultOdometerUnit: OdometerUnit = OdometerUnit.KM,
    val defaultCurrency: String = "USD",
    val isPremiumCached: Boolean = false,
    val debugBillingOverrideMode: DebugBillingOverrideMode = DebugBillingOverrideMode.NONE,
    val crashReportingEnabled: Boolean = false,
    val crashReportingConsentPromptShownVersion: Int = 0
)

/**
 * A default AppPreferences has crashReportingConsentPromptShownVersion 0, which is below this
 * value of 1.
 */
const val CURRENT_CONSENT_VERSION = 1
