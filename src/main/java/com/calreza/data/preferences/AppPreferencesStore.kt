/*
 * Defines app settings as a readable flow, suspend setters that change one value each, and two
 * blocking reads for callers that cannot suspend.
 */
package com.calreza.data.preferences

import com.calreza.data.model.OdometerUnit

import kotlinx.coroutines.flow.Flow

interface AppPreferencesStore {
    val preferences: Flow<AppPreferences>

    suspend fun setVaultUri(uri: String?)
    suspend fun setDefaultOdometerUnit(unit: OdometerUnit)
    suspend fun setDefaultCurrency(currency: String)
    suspend fun setIsPremiumCached(value: Boolean)
    suspend fun setDebugBillingOverrideMode(mode: DebugBillingOverrideMode)

    // Consent
    suspend fun setCrashReportingEnabled(enabled: Boolean)
    /**
     * When this value was never stored, the mapping collector reads it as 0.
     */
    suspend fun setCrashReportingConsentPromptShownVersion(version: Int)
    suspend fun recordConsentDecision(enabled: Boolean)

    /**
     * Синхронное чтение флага crash reporting.
     */
    fun isCrashReportingEnabledSync(): Boolean

    /**
     * Синхронное чтение URI vault; null, если он не задан.
     */
    fun getVaultUriSync(): String?
}
