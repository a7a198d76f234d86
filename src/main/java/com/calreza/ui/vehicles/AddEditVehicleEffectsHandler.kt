package com.calreza.ui.vehicles

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

/**
 * Collects the VM's one-shot effect flow and routes each
 * [AddEditVehicleEffect] to its UI-layer handler.
 *
 * The key is pinned to [viewModel] so the collector never restarts unless the
 * VM instance changes.
 */
@Composable
internal fun AddEditVehicleEffectsHandler(
    viewModel: AddEditVehicleViewModel,
    backStack: NavBackStack<NavKey>,
    snackbarHostState: SnackbarHostState,
    vinCopiedMsg: String,
) {
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                // removeLastOrNull leaves an empty back stack as it is instead of throwing.
                AddEditVehicleEffect.NavigateBack -> backStack.removeLastOrNull()
                // showSnackbar suspends until the snackbar is dismissed, so later effects wait
                // until then.
                AddEditVehicleEffect.VinCopied    -> snackbarHostState.showSnackbar(vinCopiedMsg)
            }
        }
    }
}
