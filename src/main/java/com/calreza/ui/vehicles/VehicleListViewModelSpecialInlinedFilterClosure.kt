/*
 * Each collect runs a new collection of source through the true-only filter, so collectors receive
 * only true values.
 */
package com.calreza.ui.vehicles

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VehicleListViewModelSpecialInlinedFilterClosure(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(VehicleListViewModelFilterCollector(collector))
    }
}
