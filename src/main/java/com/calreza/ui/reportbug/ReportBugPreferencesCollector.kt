/*
 * Copies each emitted AppPreferences into the report state. vaultConfigured becomes true when
 * vaultUriString is neither null nor empty, crashReportingEnabled is taken as is, and every other
 * field is kept.
 */
package com.calreza.ui.reportbug

import com.calreza.data.preferences.AppPreferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReportBugPreferencesCollector(
    private val viewModel: ReportBugViewModel,
) : FlowCollector<AppPreferences> {
    override suspend fun emit(prefs: AppPreferences) {
        viewModel._state.update {
            it.copy(
                vaultConfigured = prefs.vaultUriString.isNullOrEmpty().not(),
                crashReportingEnabled = prefs.crashReportingEnabled,
            )
        }
    }
}
