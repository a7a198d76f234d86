/*
 * Feeds a collector with a vehicle's record list, reloading it through loadAll each time
 * triggerFor(vehicleId) emits.
 */
package com.calreza.data.repository

import com.calreza.domain.model.RecordWithCategory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * trigger 마다 `loadAll` 결과를 emit 한다.
 */
@Suppress("detekt.NestedBlockDepth")
internal suspend fun RecordRepositoryImpl.emitRecordListUpdates(
    collector: FlowCollector<List<RecordWithCategory>>,
    vehicleId: String,
) {
    collector.emitAll(
        triggerFor(vehicleId).transformLatest {
            emitAll(
                flow {
                    emit(loadAll(vehicleId))
                },
            )
        },
    )
}
