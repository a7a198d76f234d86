/*
 * Sends a NavigateToEditVehicle effect with the view model's vehicle id, which the vehicle detail
 * effect handler turns into an EditVehicle push.
 */
package com.calreza.ui.records

import kotlinx.coroutines.CoroutineScope

internal class OpenEditVehicle(private val viewModel: VehicleDetailViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel._effects.send(
            VehicleDetailEffect.NavigateToEditVehicle(viewModel.vehicleId)
        )
    }
}
