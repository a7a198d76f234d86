package com.calreza.ui.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.material3.SnackbarHostState

/** What to put into the mail app: one recipient, a subject and an optional body. */
data class EmailLaunchRequest(
    val recipient: String,
    val subject: String,
    val body: String = "",
)

/**
 * Opens a mail app with [request] filled in (ACTION_SENDTO with a mailto: URI). When no app
 * handles the intent, [noAppMessage] is shown in [snackbarHostState] instead.
 */
suspend fun launchEmail(
    context: Context,
    snackbarHostState: SnackbarHostState,
    @StringRes noAppMessage: Int,
    request: EmailLaunchRequest,
) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(request.recipient))).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(request.recipient))
        putExtra(Intent.EXTRA_SUBJECT, request.subject)
        if (request.body.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, request.body)
        // Started from a non-activity context, the intent needs a task of its own.
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        snackbarHostState.showSnackbar(context.getString(noAppMessage))
    }
}
