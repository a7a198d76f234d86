package com.calreza.ui.navigation

import android.content.Context
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector

internal class LastRouteSaver(private val context: Context) : FlowCollector<NavKey?> {
    override suspend fun emit(value: NavKey?) {
        // Setup is not saved: finishing it sets the vault, and restoring it would show Setup again.
        if (value == Setup) return
        context.getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_ROUTE, value?.toSavedRoute())
            .apply()
    }
}
