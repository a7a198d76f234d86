package com.calreza.ui.records

import android.content.Intent

/**
 * 记录详情单次副作用
 */
sealed class RecordDetailEffect {
    object NavigateBack : RecordDetailEffect()
    data class NavigateToEditRecord(val vehicleId: String, val recordId: String) : RecordDetailEffect()
    data class OpenFileIntent(val intent: Intent) : RecordDetailEffect()
    data class NavigateToImageViewer(val uriString: String) : RecordDetailEffect()
}
