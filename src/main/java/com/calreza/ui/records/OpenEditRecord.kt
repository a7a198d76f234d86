package com.calreza.ui.records

import kotlinx.coroutines.CoroutineScope

/**
 * Asks the screen to open the editor for the current record.
 */
internal class OpenEditRecord(
    private val viewModel: RecordDetailViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel._effects.send(RecordDetailEffect.NavigateToEditRecord(viewModel.vehicleId, viewModel.recordId))
    }
}
