package com.calreza.data.repository

import com.calreza.data.model.ServiceRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * trigger 마다 `storage.listRecordIds` 후 recordId 미존재 시 `Result.success(null)` 을 emit.
 * 존재하면 `storage.readRecord` 결과를 emit 한다.
 *
 * listRecordIds 실패 시 `Result.failure` 를 emit 하고 해당 trigger 처리를 끝낸다.
 */
@Suppress("detekt.NestedBlockDepth")
internal suspend fun RecordRepositoryImpl.emitRecordUpdates(
    collector: FlowCollector<Result<ServiceRecord?>>,
    vehicleId: String,
    recordId: String,
) {
    collector.emitAll(
        triggerFor(vehicleId).transformLatest {
            emitAll(
                flow {
                    val ids = storage.listRecordIds(vehicleId)
                    ids.exceptionOrNull()?.let {
                        emit(Result.failure(it))
                        return@flow
                    }
                    val ridExists = ids.getOrThrow().contains(recordId)
                    // A missing id is reported as success(null), not as a failure, and readRecord
                    // is skipped.
                    if (!ridExists) {
                        emit(Result.success(null))
                        return@flow
                    }
                    emit(storage.readRecord(vehicleId, recordId))
                },
            )
        },
    )
}
