package com.calreza.data.repository

import com.calreza.domain.model.VehicleWithMeta
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

/**
 * Maps each trigger to a fresh load of the full vehicle list (all vehicles with metadata),
 * dropping any load still running when a new trigger arrives.
 */
internal class VehicleListTransform(private val repository: VehicleRepositoryImpl) {
    /**
     * Required because flatMapLatest is an experimental coroutines API.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun transform(trigger: Flow<Unit>): Flow<List<VehicleWithMeta>> =
        trigger.flatMapLatest {
            // Each trigger starts a fresh load; flatMapLatest cancels the previous one, so an
            // older list is not emitted after a newer trigger.
            flow { VehicleListCollector(repository).collect(this) }
        }
}
