/*
 * Turns each raw preferences snapshot into an app preferences value, filling in defaults for
 * absent keys, and passes it on to the wrapped collector.
 */
package com.calreza.data.preferences

import androidx.datastore.preferences.core.Preferences

import com.calreza.data.model.OdometerUnit

import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMappingCollector(
    private val collector: FlowCollector<AppPreferences>,
    private val impl: AppPreferencesImpl,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored name that matches no enum constant makes valueOf throw, and runCatching turns
        // that into null, so KM or NONE is used instead of failing the flow. For example, an empty
        // map gives null URI, KM, USD, false, NONE, false and 0.
        val mapped = AppPreferences(
            vaultUriString = value[AppPreferencesImpl.Keys.VAULT_URI],
            defaultOdometerUnit = value[AppPreferencesImpl.Keys.ODOMETER_UNIT]
                ?.let { runCatching { OdometerUnit.valueOf(it) }.getOrNull() }
                ?: OdometerUnit.KM,
            defaultCurrency = value[AppPreferencesImpl.Keys.CURRENCY] ?: "USD",
            isPremiumCached = value[AppPreferencesImpl.Keys.IS_PREMIUM_CACHED] ?: false,
            debugBillingOverrideMode = value[AppPreferencesImpl.Keys.DEBUG_BILLING_OVERRIDE_MODE]
                ?.let { runCatching { DebugBillingOverrideMode.valueOf(it) }.getOrNull() }
                ?: DebugBillingOverrideMode.NONE,
            crashReportingEnabled = value[AppPreferencesImpl.Keys.CRASH_REPORTING_ENABLED] ?: false,
            crashReportingConsentPromptShownVersion = value[AppPreferencesImpl.Keys.CRASH_REPORTING_CONSENT_PROMPT_SHOWN_VERSION] ?: 0,
        )
        // Downstream receives one fully built value per upstream snapshot.
        collector.emit(mapped)
    }
}
