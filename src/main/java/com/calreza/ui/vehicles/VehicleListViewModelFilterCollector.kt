/*
 * Wraps a collector so it drops false values and passes each true value on, suspending until
 * downstream accepts it.
 */
package com.calreza.ui.vehicles

import kotlinx.coroutines.flow.FlowCollector

// Forwards only true values downstream.
class VehicleListViewModelFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
