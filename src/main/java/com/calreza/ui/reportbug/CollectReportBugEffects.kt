/*
 * Consumes ReportBugEffect values inside a coroutine. The scope argument is unused, and the call
 * stays suspended in collect until the effects flow completes or the coroutine is cancelled.
 */
package com.calreza.ui.reportbug

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.R
import com.calreza.ui.util.EmailLaunchRequest
import com.calreza.ui.util.launchEmail
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the view model's one-off effects for the report screen and
 * turns them into snackbars, back navigation or a mail client launch.
 */
internal class CollectReportBugEffects(
    private val viewModel: ReportBugViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val backStack: NavBackStack<NavKey>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Effects are handled one at a time. showSnackbar suspends until the snackbar closes, so a
        // following navigation or email launch waits behind it.
        viewModel.effects.collect { effect ->
            when (effect) {
                is ReportBugEffect.ShowSnackbar ->
                    snackbarHostState.showSnackbar(effect.message)
                // removeLastOrNull does nothing on an empty back stack.
                ReportBugEffect.NavigateBack ->
                    backStack.removeLastOrNull()
                is ReportBugEffect.FallbackToEmail -> {
                    // The effect's recipient, subject and body are wrapped in one
                    // EmailLaunchRequest. launchEmail also gets the same snackbar host and the
                    // no-app string resource.
                    launchEmail(
                        context,
                        snackbarHostState,
                        R.string.email_no_app_found,
                        EmailLaunchRequest(
                            effect.recipient,
                            effect.subject,
                            effect.body,
                        ),
                    )
                }
            }
        }
    }
}
