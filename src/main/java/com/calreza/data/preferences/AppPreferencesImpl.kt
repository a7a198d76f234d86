/*
 * Persists app settings in a DataStore and mirrors the vault URI and crash-reporting flag into a
 * private SharedPreferences file so they can be read synchronously. Setters for those two values
 * write SharedPreferences first with apply, then suspend on a DataStore edit; every other setting
 * lives only in DataStore. The Sync readers consult SharedPreferences, and getVaultUriSync falls
 * back to blocking on the first DataStore snapshot, copying any value it finds back into
 * SharedPreferences.
 */
package com.calreza.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.calreza.data.model.OdometerUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AppPreferencesImpl(
    private val context: Context,
    private val store: DataStore<Preferences>
) : AppPreferencesStore {

    /**
     * Read on the calling thread by the Sync methods; only the vault URI and crash-reporting flag
     * are ever written here.
     */
    private val sharedPrefs = context.getSharedPreferences("app_preferences_sync", Context.MODE_PRIVATE)

    // ── Typed Keys ────────────────────────────────────────────────────────
    internal object Keys {
        // Uses the same string as the SharedPreferences key, so both stores hold the vault URI
        // under one name.
        val VAULT_URI                    = stringPreferencesKey(KEY_VAULT_URI)
        val ODOMETER_UNIT                = stringPreferencesKey("odometer_unit")
        val CURRENCY                     = stringPreferencesKey("currency")
        val IS_PREMIUM_CACHED            = booleanPreferencesKey("is_premium_cached")
        val DEBUG_BILLING_OVERRIDE_MODE  = stringPreferencesKey("debug_billing_override_mode")
        val CRASH_REPORTING_ENABLED      = booleanPreferencesKey(KEY_CRASH_REPORTING_ENABLED)
        val CRASH_REPORTING_CONSENT_PROMPT_SHOWN_VERSION = intPreferencesKey("crash_reporting_consent_prompt_shown_version")
    }

    // ── Reads ─────────────────────────────────────────────────────────────
    // Maps the raw DataStore preferences into AppPreferences
    override val preferences: Flow<AppPreferences> = AppPreferencesImplSpecialInlinedMapClosure(store.data, this)

    // ── Writes ────────────────────────────────────────────────────────────
    override suspend fun setVaultUri(uri: String?) {
        // Synchronous update
        sharedPrefs.edit().putString(KEY_VAULT_URI, uri).apply()
        // Asynchronous update for DataStore consistency
        store.edit(StoreVaultUri(uri))
    }

    /**
     * Stored as the enum constant's name, so renaming a constant changes the stored string.
     */
    override suspend fun setDefaultOdometerUnit(unit: OdometerUnit) {
        store.edit { it[Keys.ODOMETER_UNIT] = unit.name }
    }

    override suspend fun setDefaultCurrency(currency: String) {
        store.edit { it[Keys.CURRENCY] = currency }
    }

    /**
     * Written only to DataStore, so it has no synchronous mirror.
     */
    override suspend fun setIsPremiumCached(value: Boolean) {
        store.edit(AppPreferencesImplSetIsPremiumCachedClosure2(value))
    }

    override suspend fun setDebugBillingOverrideMode(mode: DebugBillingOverrideMode) {
        store.edit { it[Keys.DEBUG_BILLING_OVERRIDE_MODE] = mode.name }
    }

    override suspend fun setCrashReportingEnabled(enabled: Boolean) {
        // Synchronous update
        sharedPrefs.edit().putBoolean(KEY_CRASH_REPORTING_ENABLED, enabled).apply()
        // Asynchronous update for DataStore consistency
        store.edit { it[Keys.CRASH_REPORTING_ENABLED] = enabled }
    }

    override suspend fun setCrashReportingConsentPromptShownVersion(version: Int) {
        store.edit { it[Keys.CRASH_REPORTING_CONSENT_PROMPT_SHOWN_VERSION] = version }
    }

    /**
     * The flag and the current consent version go into one DataStore edit, so they are committed
     * together.
     */
    override suspend fun recordConsentDecision(enabled: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_CRASH_REPORTING_ENABLED, enabled).apply()
        store.edit { prefs ->
            prefs[Keys.CRASH_REPORTING_ENABLED] = enabled
            prefs[Keys.CRASH_REPORTING_CONSENT_PROMPT_SHOWN_VERSION] = CURRENT_CONSENT_VERSION
        }
    }

    /**
     * Reads only the mirror, so it returns false until a crash-reporting setter or consent
     * decision has written it, even if DataStore holds true.
     */
    override fun isCrashReportingEnabledSync(): Boolean {
        return sharedPrefs.getBoolean(KEY_CRASH_REPORTING_ENABLED, false)
    }

    override fun getVaultUriSync(): String? {
        // Try synchronous SharedPreferences first
        val syncUri = sharedPrefs.getString(KEY_VAULT_URI, null)
        // putString with null removes the key, so a cleared URI also falls through to the
        // DataStore lookup below.
        if (syncUri != null) return syncUri

        // Migration/Fallback only if not found in SharedPreferences
        val dsUri = runBlocking { store.data.first()[Keys.VAULT_URI] }
        // Copying the value across lets later calls return at the SharedPreferences check without
        // blocking.
        if (dsUri != null) {
            sharedPrefs.edit().putString(KEY_VAULT_URI, dsUri).apply()
        }
        return dsUri
    }

    /**
     * Shared by Keys and the SharedPreferences calls so both stores agree on these key names.
     */
    private companion object {
        const val KEY_VAULT_URI = "vault_uri"
        const val KEY_CRASH_REPORTING_ENABLED = "crash_reporting_enabled"
    }

}
