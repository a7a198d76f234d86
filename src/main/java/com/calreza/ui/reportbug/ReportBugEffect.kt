package com.calreza.ui.reportbug

sealed class ReportBugEffect {
    data class ShowSnackbar(val message: String) : ReportBugEffect()
    data object NavigateBack : ReportBugEffect()

    /**
     * Asks the screen to open the device mail client with the report
     * prefilled as recipient, subject and body.
     */
    data class FallbackToEmail(
        val recipient: String,
        val subject: String,
        val body: String,
    ) : ReportBugEffect()
}
