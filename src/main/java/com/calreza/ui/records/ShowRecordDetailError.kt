package com.calreza.ui.records

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

internal class ShowRecordDetailError(
    private val stateDelegate: State<com.calreza.ui.records.RecordDetailState>,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: RecordDetailViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Show the pending error once, then clear it even if the snackbar is cancelled.
        stateDelegate.value.error?.let { message ->
            try { snackbarHostState.showSnackbar(message) }
            finally { viewModel.onEvent(RecordDetailEvent.DismissError) }
        }
    }
}
