package com.calreza.data.billing

import com.calreza.data.preferences.AppPreferencesStore
import com.calreza.data.preferences.DebugBillingOverrideMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Debug override that forces a billing tier regardless of Play Billing state.
 * The selected mode is persisted in [AppPreferencesStore].
 */
class DebugBillingOverride(
    private val preferences: AppPreferencesStore,
    scope: CoroutineScope,
) {
    /** Currently forced tier, or [DebugBillingOverrideMode.NONE] for real billing. */
    val mode: StateFlow<DebugBillingOverrideMode> =
        preferences.preferences
            .map { it.debugBillingOverrideMode }
            .stateIn(scope, SharingStarted.Eagerly, DebugBillingOverrideMode.NONE)

    /**
     * Only writes the preference. [mode] picks up the new value when the store's preferences flow
     * emits it, so reading [mode] right after this returns may still show the old tier.
     */
    suspend fun setMode(mode: DebugBillingOverrideMode) {
        preferences.setDebugBillingOverrideMode(mode)
    }
}
