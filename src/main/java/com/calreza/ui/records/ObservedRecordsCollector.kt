/*
 * Writes each emitted record list into the vehicle detail state and clears the loading flag, so
 * even a first empty list ends loading.
 */
package com.calreza.ui.records

import com.calreza.domain.model.RecordWithCategory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ObservedRecordsCollector(private val viewModel: VehicleDetailViewModel
) : FlowCollector<List<RecordWithCategory>> {
    override suspend fun emit(value: List<RecordWithCategory>) {
        viewModel._state.update {
            it.copy(records = value, isLoading = false)
        }
    }
}
