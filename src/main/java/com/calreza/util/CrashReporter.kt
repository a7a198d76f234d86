package com.calreza.util

import android.content.Context
import android.os.Build
import com.calreza.BuildConfig
import java.io.File

/**
 * Keeps the last uncaught crash in an app-private file, so the next start can offer to share it.
 */
object CrashReporter {
    private const val CRASH_FILE = "last_crash.txt"

    /**
     * Installs a default uncaught-exception handler that writes the crash to the crash file and
     * then hands it to the handler that was installed before (which normally ends the process).
     * Installing again replaces this app's own handler instead of stacking another one.
     */
    fun install(context: Context) {
        val appContext = context.applicationContext ?: context
        val current = Thread.getDefaultUncaughtExceptionHandler()
        val previous = if (current is Handler) current.previous else current
        Thread.setDefaultUncaughtExceptionHandler(Handler(appContext, previous))
    }

    /** Returns the stored crash log, or null when there is none. */
    fun read(context: Context): String? {
        val file = crashFile(context)
        if (!file.exists()) return null
        return runCatching { file.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** Deletes the stored crash log. */
    fun clear(context: Context) {
        crashFile(context).delete()
    }

    private fun crashFile(context: Context): File = File(context.filesDir, CRASH_FILE)

    private fun format(thread: Thread, throwable: Throwable): String = buildString {
        appendLine("Time: ${DateFormatter.nowIso()}")
        appendLine("App: ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("Thread: ${thread.name}")
        appendLine()
        append(throwable.stackTraceToString())
    }

    private class Handler(
        private val context: Context,
        val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // Writing must never hide the crash itself from the previous handler.
            runCatching { CrashReporter.crashFile(context).writeText(CrashReporter.format(thread, throwable)) }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
