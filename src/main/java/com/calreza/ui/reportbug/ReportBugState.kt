package com.calreza.ui.reportbug

data class ReportBugState(
    val type: ReportType = ReportType.BUG,
    val summary: String = "",
    val description: String = "",
    val contactEmail: String = "",
    val includeDeviceInfo: Boolean = true,
    val isSubmitting: Boolean = false,
    val appVersion: String = "",
    val androidVersion: String = "",
    val locale: String = "",
    val deviceModel: String = "",
    /**
     * Whether vault transport is configured in this build.
     */
    val vaultConfigured: Boolean = false,
    /**
     * Whether crash reporting is enabled.
     */
    val crashReportingEnabled: Boolean = true,
) {
    /**
     * Whether the contact-email field is non-blank but malformed. The submit gate reads
     * this so a half-typed address can't get through. Blank is treated as valid, since
     * the email field is optional.
     */
    val isEmailInvalid: Boolean
        get() {
            val trimmed = contactEmail.trim()
            if (trimmed.isBlank()) return false
            return !android.util.Patterns.EMAIL_ADDRESS.matcher(trimmed).matches() ||
                !trimmed.substringAfter('@', "").contains('.')
        }

    val canSubmit: Boolean
        get() = summary.isNotBlank() && description.isNotBlank() && !isSubmitting && !isEmailInvalid
}
