/*
 * Turns each list of vehicles with their metadata, as the flow emits it, into display cards and
 * writes them into the list view model's state, which also ends its loading flag.
 */
package com.calreza.ui.vehicles

import com.calreza.domain.model.VehicleWithMeta
import com.calreza.util.DateFormatter

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class VehiclePreviewsCollector(private val viewModel: VehicleListViewModel) :
    FlowCollector<List<VehicleWithMeta>> {
    override suspend fun emit(vehicles: List<VehicleWithMeta>) {
        val previews = vehicles.map { vm ->
            VehiclePreview(
                id = vm.vehicle.id,
                nickname = vm.vehicle.nickname,
                make = vm.vehicle.make.orEmpty(),
                model = vm.vehicle.model.orEmpty(),
                year = vm.vehicle.year?.toString().orEmpty(),
                lastServiceDate = vm.lastServiceDate?.let { DateFormatter.toDisplay(it) },
            )
        }
        // An empty list also clears isLoading and leaves vehicles empty.
        viewModel._state.update { it.copy(vehicles = previews, isLoading = false) }
    }
}
