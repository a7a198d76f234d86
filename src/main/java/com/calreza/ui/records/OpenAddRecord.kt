/*
 * Sends a NavigateToAddRecord effect with the view model's vehicle id; the vehicle detail effect
 * handler turns it into an AddRecord push.
 */
package com.calreza.ui.records

import kotlinx.coroutines.CoroutineScope

internal class OpenAddRecord(private val viewModel: VehicleDetailViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel._effects.send(
            VehicleDetailEffect.NavigateToAddRecord(viewModel.vehicleId)
        )
    }
}
