/*
 * Turns the preferences flow into a flow of the stored premium flag, emitting once per upstream
 * value, repeated values included.
 */
package com.calreza.data.billing

import com.calreza.data.preferences.AppPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to their cached premium flag.
internal class BillingManagerImplSpecialInlinedMapClosure(
    private val upstream: Flow<AppPreferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Collection lasts as long as the upstream flow does.
        upstream.collect { preferences ->
            collector.emit(preferences.isPremiumCached)
        }
    }
}
