/*
 * Wraps a preferences flow so each stored snapshot reaches the collector as app preferences.
 */
package com.calreza.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesImplSpecialInlinedMapClosure(
    private val source: Flow<Preferences>,
    private val impl: AppPreferencesImpl,
) : Flow<AppPreferences> {
    override suspend fun collect(collector: FlowCollector<AppPreferences>) {
        // Each collect call starts its own upstream collection, and nothing is read until then.
        source.collect(AppPreferencesMappingCollector(collector, impl))
    }
}
