/*
 * Loads the repository's whole vehicle list once and emits it into the given flow collector as one
 * value.
 */
package com.calreza.data.repository

import com.calreza.domain.model.VehicleWithMeta
import kotlinx.coroutines.flow.FlowCollector

internal class VehicleListCollector(private val repository: VehicleRepositoryImpl) {
    /**
     * Each call emits one list, which is empty when listing the vehicles fails.
     */
    suspend fun collect(collector: FlowCollector<List<VehicleWithMeta>>) {
        // Emit the current list.
        collector.emit(repository.loadAll())
    }
}
