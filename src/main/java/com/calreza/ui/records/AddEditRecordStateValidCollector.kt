/*
 * Turns each emitted state into a can-save flag: date and odometer filled, performer filled unless
 * DIY, and no save in progress.
 */
package com.calreza.ui.records

import kotlinx.coroutines.flow.FlowCollector

internal class AddEditRecordStateValidCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if T is anything but AddEditRecordState.
        val s = value as AddEditRecordState
        downstream.emit(
            s.date.isNotBlank() &&
                s.odometer.isNotBlank() &&
                (s.isDiy || s.performer.isNotBlank()) &&
                !s.isSaving
        )
    }
}
