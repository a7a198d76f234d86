package com.calreza.data.repository

import android.util.Log
import com.calreza.data.model.Vehicle
import com.calreza.data.storage.VaultStorage
import com.calreza.domain.model.VehicleWithMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest

/**
 * File-private, so other files in this package cannot reference this tag.
 */
private const val TAG = "VehicleRepository"

/**
 * [VehicleRepository] that delegates all file I/O to a [VaultStorage] and
 * derives reactive flows via an in-process [MutableSharedFlow] trigger.
 *
 * ## Reactivity model
 *
 * 1. [refreshTrigger] is a single-slot [MutableSharedFlow] that acts as a
 *    "dirty" signal. On creation a value is pre-emitted into it via
 *    `tryEmit`, so all collectors receive an initial value even before the
 *    first explicit [refresh] call.
 *
 * 2. [observeVehicles] maps [refreshTrigger] through [VehicleListTransform] to
 *    run [loadAll] and emit a fresh list whenever the trigger fires.
 *    `flatMapLatest` cancels the **previous** loadAll coroutine when a
 *    new trigger arrives before it finishes.
 *
 * 3. The mutating methods [saveVehicle] and [deleteVehicle] emit a signal to
 *    [refreshTrigger] **after** the underlying storage write completes, and
 *    [refresh] emits one directly, so all [observeVehicles] and
 *    [observeVehicle] collectors re-emit with up-to-date data.
 *
 * 4. [observeVehicle] re-reads the raw [Vehicle] from storage on every
 *    trigger.
 *
 * ## Threading
 * Flow collection runs on [Dispatchers.IO] via [flowOn].
 */
class VehicleRepositoryImpl(
    internal val storage: VaultStorage,
) : VehicleRepository {

    /**
     * Internal broadcast trigger for reactive flow re-evaluation.
     * Pre-emitted with a single `Unit` so that collectors started before the
     * first explicit [refresh] call still receive an initial emission.
     */
    private val refreshTrigger = MutableSharedFlow<Unit>(replay = 1).also {
        // The replay slot has room, so tryEmit always succeeds here without subscribers, and every
        // later collector replays this value and loads immediately.
        it.tryEmit(Unit)
    }

    override fun observeVehicles(): Flow<List<VehicleWithMeta>> =
        VehicleListTransform(this)
            .transform(refreshTrigger)
            .flowOn(Dispatchers.IO)

    /**
     * Read failures arrive as Result values on each trigger rather than ending the flow; once the
     * vehicle is gone it emits success(null).
     */
    override fun observeVehicle(id: String): Flow<Result<Vehicle?>> =
        refreshTrigger
            .transformLatest { emitAll(flow { VehicleObserver(this@VehicleRepositoryImpl, id).collectVehicle(this) }) }
            .flowOn(Dispatchers.IO)

    /**
     * A read failure and a missing vehicle both give null.
     */
    override suspend fun getVehicle(id: String): Vehicle? =
        storage.readVehicle(id).getOrNull()

    override suspend fun saveVehicle(vehicle: Vehicle) {
        // An edited vehicle keeps the record summary stored with it; the form does not carry it.
        val stored = storage.readVehicle(vehicle.id).getOrNull()
        val toWrite = stored?.let { vehicle.copy(lastServiceDate = it.lastServiceDate, recordCount = it.recordCount) } ?: vehicle
        // getOrThrow runs before the emit, so a failed write throws and observers are never
        // signalled.
        storage.writeVehicle(toWrite).getOrThrow()
        refreshTrigger.emit(Unit)
    }

    override suspend fun deleteVehicle(id: String) {
        storage.deleteVehicle(id).getOrThrow()
        refreshTrigger.emit(Unit)
    }

    /**
     * A listing failure reports the id as absent.
     */
    override suspend fun vehicleIdExists(id: String): Boolean =
        storage.listVehicleIds().getOrElse { emptyList() }.contains(id)

    override suspend fun refresh() = refreshTrigger.emit(Unit)

    internal suspend fun loadAll(): List<VehicleWithMeta> {
        val ids = storage.listVehicleIds().getOrElse { e ->
            Log.e(TAG, "Failed to list vehicles", e)
            // A listing failure reaches observers as an empty list, not an error.
            return emptyList()
        }
        // Newest service first; a vehicle with no service date is ranked by its creation time.
        return ids.mapNotNull { id ->
            storage.readVehicle(id).getOrElse { e ->
                Log.w(TAG, "Skipping unreadable vehicle: $id", e)
                // One unreadable vehicle is dropped so the rest of the list still loads.
                null
            }
        }.map { vehicle ->
            VehicleWithMeta(
                vehicle = vehicle,
                lastServiceDate = vehicle.lastServiceDate,
                recordCount = vehicle.recordCount,
            )
        }.sortedByDescending { it.lastServiceDate ?: it.vehicle.createdAt }
    }
}
