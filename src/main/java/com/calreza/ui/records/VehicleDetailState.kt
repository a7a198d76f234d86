/*
 * Immutable snapshot of a vehicle detail screen: the vehicle, its records, delete confirmations,
 * error and paywall flags.
 */
package com.calreza.ui.records

import com.calreza.data.model.Vehicle
import com.calreza.domain.model.RecordWithCategory

/**
 * The defaults mean the screen is still loading, and a null confirmDeleteRecordId means no record
 * is awaiting deletion.
 */
data class VehicleDetailState(
    val vehicle: Vehicle? = null,
    val records: List<RecordWithCategory> = emptyList(),
    val isLoading: Boolean = true,
    val confirmDeleteVehicle: Boolean = false,
    val confirmDeleteRecordId: String? = null,
    val error: String? = null,

    val isReadOnly: Boolean = false,
    val isPremiumPending: Boolean = false,
    val showPaywallSheet: Boolean = false
)
