/*
 * Sends user feedback to Sentry through the SentryWrapper interface: captureFeedback sends a
 * tagged message and attaches the feedback to that event's id, while lazyInitAndSendFeedback
 * starts the SDK from the given params, sends feedback the same way, then shuts the SDK down
 * again.
 */
package com.calreza.util

import android.content.Context
import io.sentry.Sentry
import io.sentry.UserFeedback
import io.sentry.android.core.SentryAndroid

class SentryWrapperImpl(private val params: SentryInitParams) : SentryWrapper {

    override val isEnabled: Boolean get() = Sentry.isEnabled()

    override fun addBreadcrumb(message: String) = Sentry.addBreadcrumb(message)

    override fun captureFeedback(comments: String, email: String?, tags: Map<String, String>) {
        // Sentry.withScope's scope is dropped in global hub mode (Android's default in SDK 8.x),
        // so the tags are set on the scope of the capture itself.
        val eventId = Sentry.captureMessage("User Feedback") { scope ->
            for ((key, value) in tags) {
                scope.setTag(key, value)
            }
        }
        // The feedback is tied to the event id of the message captured above, so it sits with that
        // event's tags.
        val feedback = UserFeedback(eventId).apply {
            this.comments = comments
            this.email = email
        }
        Sentry.captureUserFeedback(feedback)
    }

    override fun lazyInitAndSendFeedback(
        context: Context,
        comments: String,
        email: String?,
        tags: Map<String, String>
    ) {
        SentryAndroid.init(context) { options ->
            options.dsn = params.dsn
            options.environment = params.environment
            options.release = params.release
            options.setShutdownTimeoutMillis(SENTRY_SHUTDOWN_TIMEOUT_MS)
        }
        addBreadcrumb("User-initiated feedback submission (crash reporting disabled)")
        captureFeedback(comments, email, tags)
        // Flushing for up to 5000 ms before close gives the queued message and feedback time to be
        // sent before the SDK shuts down.
        Sentry.flush(SENTRY_SHUTDOWN_TIMEOUT_MS)
        Sentry.close()
    }

    companion object {
        private const val SENTRY_SHUTDOWN_TIMEOUT_MS = 5000L
    }
}
