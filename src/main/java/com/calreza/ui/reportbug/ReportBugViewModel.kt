/*
 * Holds the state of a bug-report form and sends the report as feedback through SentryWrapper. If
 * sending keeps failing, it offers an email draft instead. Field edits arrive through onEvent and
 * update one MutableStateFlow. One-shot outcomes (navigate back, snackbar, email fallback) go out
 * through a buffered channel that the screen collects. A Submit event resets the retry counter and
 * checks canSubmit. It then marks the state as submitting and launches performSubmission, which
 * reads the current state, builds the message and tags, and calls itself again after a delay
 * whenever an exception is thrown.
 */
package com.calreza.ui.reportbug

import android.os.Build
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.calreza.BuildConfig
import com.calreza.R
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import com.calreza.util.SentryWrapper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class ReportBugViewModel(dependencies: ViewModelDependencies) : GatedViewModel(dependencies) {
    private val sentryWrapper: SentryWrapper = dependencies.sentryWrapper

    /**
     * Every change goes through update, which applies each copy atomically against the latest
     * value. This matters because edits and submission run from different calls.
     */
    internal val _state = MutableStateFlow(ReportBugState())
    val state: StateFlow<ReportBugState> = _state.asStateFlow()

    /**
     * A buffered channel holds effects sent while no collector is active, rather than dropping
     * them. receiveAsFlow hands each effect to one collector only.
     */
    private val _effects = Channel<ReportBugEffect>(Channel.BUFFERED)
    val effects: Flow<ReportBugEffect> = _effects.receiveAsFlow()

    /**
     * Counts the retries of the current submission only. Each Submit event resets it to zero, so a
     * new submit gets the full set of retries again.
     */
    private var retryCount = 0

    init {
        _state.update {
            it.copy(
                appVersion = BuildConfig.VERSION_NAME,
                androidVersion = Build.VERSION.RELEASE,
                locale = Locale.getDefault().toString(),
                deviceModel = Build.MODEL,
            )
        }

        viewModelScope.launch(block = CollectReportBugPreferences(dependencies, this))
    }

    fun onEvent(event: ReportBugEvent) {
        when (event) {
            is ReportBugEvent.TypeChanged -> {
                _state.update { it.copy(type = event.type) }
            }
            is ReportBugEvent.SummaryChanged -> {
                // Long input is cut, not rejected. For example, a pasted 150-character summary
                // keeps its first 120 characters.
                _state.update { it.copy(summary = event.summary.take(MAX_SUMMARY_LENGTH)) }
            }
            is ReportBugEvent.DescriptionChanged -> {
                _state.update { it.copy(description = event.description.take(MAX_DESCRIPTION_LENGTH)) }
            }
            is ReportBugEvent.ContactEmailChanged -> {
                // The email is stored as typed. Trimming and the blank check happen only when the
                // report is sent.
                _state.update { it.copy(contactEmail = event.email) }
            }
            is ReportBugEvent.IncludeDeviceInfoChanged -> {
                _state.update { it.copy(includeDeviceInfo = event.include) }
            }
            ReportBugEvent.Submit -> {
                retryCount = 0
                submitReport()
            }
        }
    }

    private fun submitReport() {
        // A submit that canSubmit rejects returns here, before isSubmitting is set. In that case
        // no effect is sent.
        if (!state.value.canSubmit) return

        _state.update { it.copy(isSubmitting = true) }
        viewModelScope.launch {
            performSubmission()
        }
    }

    private suspend fun performSubmission() {
        try {
            // The state is read anew on each attempt, so a retry sends any edits made during the
            // delay.
            val currentState = _state.value

            // Build the message
            val message =
                buildString {
                    append(currentState.summary)
                    append("\n\n")
                    append(currentState.description)
                }

            // Determine user email (use contact email or null)
            val email = currentState.contactEmail.trim().takeIf { it.isNotBlank() }

            // Build tags
            val tags =
                mapOf(
                    "type" to currentState.type.name.lowercase(),
                    "app_version" to currentState.appVersion,
                    "android_version" to currentState.androidVersion,
                    "locale" to currentState.locale,
                    "device_model" to currentState.deviceModel,
                    "vault_configured" to currentState.vaultConfigured.toString(),
                )
            // Without consent to device info, only the type tag is kept. For example, a BUG report
            // sends just "type" to "bug".
            val submissionTags = if (currentState.includeDeviceInfo) tags else tags.filterKeys { it == "type" }

            // Send feedback
            withContext(Dispatchers.IO) {
                // Both branches run on the IO dispatcher. The choice depends only on whether the
                // wrapper reports itself enabled.
                if (sentryWrapper.isEnabled) {
                    sentryWrapper.captureFeedback(
                        message = message,
                        userEmail = email,
                        extraTags = submissionTags,
                    )
                } else {
                    sentryWrapper.lazyInitAndSendFeedback(
                        context = app,
                        message = message,
                        userEmail = email,
                        extraTags = submissionTags,
                    )
                }
            }

            // isSubmitting is cleared before NavigateBack is sent, so the screen never sees a
            // spinner state after leaving.
            _state.update { it.copy(isSubmitting = false) }
            _effects.send(ReportBugEffect.NavigateBack)
        } catch (e: Exception) {
            Log.e("ReportBugViewModel", "Failed to submit report", e)

            // Retry a limited number of times, then offer an email report instead
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++
                delay(RETRY_DELAY_MS)
                // This recursive call is the retry. With MAX_RETRY_COUNT 2 and RETRY_DELAY_MS
                // 1000, there are at most three attempts one second apart. After the third failure
                // retryCount is already 2, so the else branch runs.
                performSubmission()
            } else {
                _state.update { it.copy(isSubmitting = false) }
                _effects.send(
                    ReportBugEffect.ShowSnackbar(
                        app.getString(R.string.report_bug_error_failed),
                    ),
                )
                // The email draft follows the snackbar, so the user sees the error before being
                // offered the manual route.
                fallbackToEmail()
            }
        }
    }

    internal suspend fun fallbackToEmail() {
        val currentState = _state.value
        val typeLabel =
            when (currentState.type) {
                ReportType.BUG -> app.getString(R.string.report_bug_type_bug)
                ReportType.SUGGESTION -> app.getString(R.string.report_bug_type_suggestion)
            }

        // The subject has the form "[Calreza] <type label>: <summary>". The label comes from
        // string resources for the current type.
        val subject = "[Calreza] $typeLabel: ${currentState.summary}"
        val body =
            buildString {
                append(currentState.description)
                appendLine()

                // The contact line uses the untrimmed email, but whitespace-only input is skipped.
                if (currentState.contactEmail.isNotBlank()) {
                    appendLine()
                    append("${app.getString(R.string.report_bug_email_contact_label)}: ${currentState.contactEmail}")
                    appendLine()
                }

                // Device lines appear only on opt-in, matching the tag filtering used for the
                // feedback path.
                if (currentState.includeDeviceInfo) {
                    appendLine()
                    appendLine(app.getString(R.string.report_bug_email_device_info))
                    appendLine("${app.getString(R.string.report_bug_app_version)}: ${currentState.appVersion}")
                    appendLine("${app.getString(R.string.report_bug_android_version)}: ${currentState.androidVersion}")
                    appendLine("${app.getString(R.string.report_bug_locale)}: ${currentState.locale}")
                    appendLine("${app.getString(R.string.report_bug_device_model)}: ${currentState.deviceModel}")
                    appendLine("${app.getString(R.string.report_bug_vault_configured)}: ${currentState.vaultConfigured}")
                }
            }

        _effects.send(
            ReportBugEffect.FallbackToEmail(
                recipient = app.getString(R.string.report_bug_support_email),
                subject = subject,
                body = body,
            ),
        )
    }

    companion object {
        /**
         * These limits are applied in onEvent each time the text changes.
         */
        const val MAX_SUMMARY_LENGTH = 120
        const val MAX_DESCRIPTION_LENGTH = 2000
        private const val MAX_RETRY_COUNT = 2
        private const val RETRY_DELAY_MS = 1000L
    }
}
