/*
 * Finishes setup as a suspend function. It first stores the crash-reporting consent choice and
 * then the chosen vault URI, with null stored as an empty string. Sentry is enabled at once only
 * when the user opted in.
 */
package com.calreza.ui.navigation

import androidx.compose.runtime.MutableState
import com.calreza.CalrezaApplication
import kotlinx.coroutines.CoroutineScope

internal class CompleteSetup(
    private val application: CalrezaApplication,
    private val crashReportingEnabled: MutableState<Boolean>,
    private val selectedUri: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        application.preferences.recordConsentDecision(crashReportingEnabled.value)

        application.preferences.setVaultUri(selectedUri.value.orEmpty())
        if (crashReportingEnabled.value) {
            application.enableSentryNow()
        }
    }
}
