/*
 * Stores the given flag under the cached premium key when run as a suspend edit on mutable
 * preferences.
 */
package com.calreza.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class AppPreferencesImplSetIsPremiumCachedClosure2(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppPreferencesImpl.Keys.IS_PREMIUM_CACHED] = value
    }
}
