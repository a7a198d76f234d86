/*
 * Lists the actions the detail screen can request: going back, editing a record by vehicle and
 * record ID, launching a file intent, or showing an image by its URI string.
 */
package com.calreza.ui.records

import android.content.Intent

/**
 * One-shot effects of the record detail screen.
 */
sealed class RecordDetailEffect {
    object NavigateBack : RecordDetailEffect()
    data class NavigateToEditRecord(val vehicleId: String, val recordId: String) : RecordDetailEffect()
    data class OpenFileIntent(val intent: Intent) : RecordDetailEffect()
    data class NavigateToImageViewer(val uriString: String) : RecordDetailEffect()
}
