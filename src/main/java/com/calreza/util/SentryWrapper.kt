package com.calreza.util

import android.content.Context

/**
 * The app's narrow view of Sentry, so callers (the bug report) can be tested without the SDK.
 */
interface SentryWrapper {
    /** True while the Sentry SDK is initialised (crash reporting is on). */
    val isEnabled: Boolean

    fun addBreadcrumb(message: String)

    /** Sends user feedback through the running SDK, tagged with [extraTags]. */
    fun captureFeedback(message: String, userEmail: String?, extraTags: Map<String, String>)

    /**
     * Starts the SDK just for this submission (crash reporting is off), sends the feedback, then
     * flushes and closes it again.
     */
    fun lazyInitAndSendFeedback(
        context: Context,
        message: String,
        userEmail: String?,
        extraTags: Map<String, String>
    )
}
