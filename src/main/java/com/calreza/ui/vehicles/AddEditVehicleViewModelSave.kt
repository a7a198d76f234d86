/*
 * Saves the add/edit vehicle form as a Vehicle through the repository, then sends NavigateBack.
 * Thrown errors end up in saveError. A new vehicle gets an ID slug built from its nickname, but it
 * is refused when vehicles already exist and the user isn't premium. A VIN that matches another
 * stored vehicle stops the save.
 */
package com.calreza.ui.vehicles

import com.calreza.R
import com.calreza.data.model.Vehicle
import com.calreza.util.DateFormatter
import com.calreza.util.VaultPathHelper
import kotlinx.coroutines.flow.update

/**
 * runCatching is inline, so the early returns leave the whole function and skip both NavigateBack
 * and the failure handler.
 */
internal suspend fun AddEditVehicleViewModel.saveVehicle(state: AddEditVehicleState, year: Int?) {
    runCatching {
        // Resolve vehicle ID (generate for new, reuse for edit), guarding the free-tier limit.
        val id = vehicleId ?: run {
            // A failed listing leaves this set empty, which takes the first-vehicle branch below.
            val existingIds = buildSet {
                runCatching {
                    vaultStorage.listVehicleIds().getOrDefault(emptyList()).forEach { add(it) }
                }
            }
            // With one stored ID and isPremium false, the save stops with the premium error.
            if (existingIds.isEmpty() || appGate.isPremium.value) {
                VaultPathHelper.generateUniqueSlug(state.nickname.trim(), existingIds)
            } else {
                _state.update {
                    it.copy(
                        isSaving = false,
                        saveError = app.getString(R.string.error_premium_required_for_additional_vehicles)
                    )
                }
                return
            }
        }

        // VIN uniqueness guard (excluding the vehicle being edited)
        if (state.vin.isNotBlank()) {
            for (existingId in vaultStorage.listVehicleIds().getOrDefault(emptyList())) {
                // vehicleId is null for a new vehicle, so every stored vehicle is checked.
                if (existingId != vehicleId) {
                    val existing = vaultStorage.readVehicle(existingId).getOrNull()
                    // The input is trimmed and case is ignored, so "abc123 " matches a stored
                    // "ABC123".
                    if (existing?.vin?.equals(state.vin.trim(), ignoreCase = true) == true) {
                        _state.update { it.copy(isSaving = false, vinError = "duplicate_vin") }
                        return
                    }
                }
            }
        }

        // Null for a new vehicle, giving a null lastServiceDate and a recordCount of 0.
        val stored = vehicleId?.let { vaultStorage.readVehicle(it).getOrNull() }
        val vehicle = Vehicle(
            id           = id,
            nickname     = state.nickname.trim(),
            make         = state.make.trim(),
            model        = state.model.trim(),
            year         = year,
            vin          = state.vin.trim().ifBlank { null },
            licensePlate = state.licensePlate.trim().ifBlank { null },
            odometerUnit = state.odometerUnit,
            createdAt    = originalCreatedAt ?: DateFormatter.nowIso(),
            // Editing keeps the service summary that the stored vehicle already carries.
            lastServiceDate = stored?.lastServiceDate,
            recordCount  = stored?.recordCount ?: 0,
        )

        repository.saveVehicle(vehicle)
    }.onSuccess {
        _effects.send(AddEditVehicleEffect.NavigateBack)
    }.onFailure { e ->
        _state.update { it.copy(isSaving = false, saveError = e.message) }
    }
}
