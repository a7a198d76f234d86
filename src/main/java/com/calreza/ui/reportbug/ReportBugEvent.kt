/*
 * Models input from the report form: each field edit arrives as its own event carrying the new
 * value, and Submit carries no data.
 */
package com.calreza.ui.reportbug

sealed class ReportBugEvent {
    data class TypeChanged(val type: ReportType) : ReportBugEvent()
    data class SummaryChanged(val summary: String) : ReportBugEvent()
    data class DescriptionChanged(val description: String) : ReportBugEvent()
    data class ContactEmailChanged(val email: String) : ReportBugEvent()
    data class IncludeDeviceInfoChanged(val include: Boolean) : ReportBugEvent()
    data object Submit : ReportBugEvent()
}
