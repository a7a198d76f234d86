/*
 * Collects the vehicle detail view model's effects in the calling coroutine and maps each one to a
 * back stack change: add-record, record and edit-vehicle keys built from the effect's ids, or a
 * pop.
 */
package com.calreza.ui.records

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.ui.navigation.AddRecord
import com.calreza.ui.navigation.EditVehicle
import com.calreza.ui.navigation.RecordDetail
import kotlinx.coroutines.CoroutineScope

// Turns view model effects into back stack navigation.
internal class HandleVehicleDetailEffects(
    private val viewModel: VehicleDetailViewModel,
    private val backStack: NavBackStack<NavKey>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is VehicleDetailEffect.NavigateToAddRecord ->
                    backStack.add(AddRecord(effect.vehicleId))
                is VehicleDetailEffect.NavigateToRecord ->
                    backStack.add(RecordDetail(effect.vehicleId, effect.recordId))
                is VehicleDetailEffect.NavigateToEditVehicle ->
                    backStack.add(EditVehicle(effect.vehicleId))
                // removeLastOrNull returns null on an empty stack instead of throwing, so an extra
                // NavigateBack does no harm.
                VehicleDetailEffect.NavigateBack -> backStack.removeLastOrNull()
            }
        }
    }
}
