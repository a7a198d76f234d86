package com.calreza.data.repository

import com.calreza.data.model.Vehicle
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the vehicle stored under [id] into a collector, or null when no such vehicle is stored.
 * Storage failures are emitted as failed results.
 */
internal class VehicleObserver(private val repository: VehicleRepositoryImpl, private val id: String) {
    suspend fun collectVehicle(collector: FlowCollector<Result<Vehicle?>>) {
        // A failed id listing emits one failure and stops, so no read is tried.
        val ids = repository.storage.listVehicleIds().getOrElse { e ->
                collector.emit(Result.failure(e))
            return
        }
        // An unknown id yields success(null), so a missing vehicle is not reported as a failure.
        if (id !in ids) {
            collector.emit(Result.success(null))
            return
        }
        // Emit the stored vehicle.
        collector.emit(repository.storage.readVehicle(id))
    }
}
