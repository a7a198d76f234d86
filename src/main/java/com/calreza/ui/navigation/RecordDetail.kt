/*
 * Serializable navigation key that carries both a vehicleId and a recordId, so a destination can
 * be restored from its encoded form.
 */
package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class RecordDetail(val vehicleId: String, val recordId: String) : NavKey
