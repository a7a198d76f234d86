/*
 * Serializable navigation key carrying two string IDs; data-class equality compares both, so keys
 * match only when both fields match.
 */
package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data class EditRecord(
    val vehicleId: String,
    val recordId: String,
) : NavKey
