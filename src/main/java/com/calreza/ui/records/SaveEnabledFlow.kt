package com.calreza.ui.records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits, for each state of [source], whether the form can be saved. */
class SaveEnabledFlow(
    private val source: Flow<AddEditRecordState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AddEditRecordStateValidCollector(collector))
    }
}
