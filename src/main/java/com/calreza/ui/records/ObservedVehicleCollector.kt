/*
 * Folds each vehicle lookup result into the vehicle detail state: a failure sets error text, a
 * success stores the vehicle, and a null vehicle also sends a NavigateBack effect, guarded by a
 * flag on the view model.
 */
package com.calreza.ui.records

import com.calreza.data.model.Vehicle
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ObservedVehicleCollector(private val viewModel: VehicleDetailViewModel) : FlowCollector<Result<Vehicle?>> {
    override suspend fun emit(result: Result<Vehicle?>) {
        val vehicle  = result.getOrNull()
        val loadErr  = result.exceptionOrNull()
        if (loadErr != null) {
            // A failure leaves the stored vehicle as it was; only the error text changes.
            viewModel._state.update { it.copy(error = loadErr.message ?: "Failed to read vehicle") }
        } else {
            viewModel._state.update { it.copy(vehicle = vehicle) }
            // A missing vehicle (e.g. deleted) leaves the screen, but only once
            if (vehicle == null && !viewModel.hasNavigatedBack) {
                viewModel.hasNavigatedBack = true
                viewModel._effects.send(VehicleDetailEffect.NavigateBack)
            }
        }
    }
}
