package com.calreza.ui.records

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Deletes the current record; on failure the error message is put into the state.
 */
internal class DeleteCurrentRecord(
    private val viewModel: RecordDetailViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            viewModel.recordRepo.deleteRecord(viewModel.vehicleId, viewModel.recordId).getOrThrow()
        } catch (e: Throwable) {
            val msg = e.message ?: "Failed to delete service record"
            viewModel._state.update { it.copy(error = msg) }
        }
    }
}
