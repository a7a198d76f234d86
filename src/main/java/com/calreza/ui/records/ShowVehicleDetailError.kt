package com.calreza.ui.records

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Shows the current error in a snackbar, then clears it in the view model.
internal class ShowVehicleDetailError(
    private val state: State<VehicleDetailState>,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: VehicleDetailViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.value.error?.let { errorMsg ->
            try {
                snackbarHostState.showSnackbar(errorMsg)
            } finally {
                viewModel.onEvent(VehicleDetailEvent.DismissError)
            }
        }
    }
}
