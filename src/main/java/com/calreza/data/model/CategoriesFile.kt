/*
 * Serializable list of custom categories; schemaVersion defaults to 1 and the list to empty when a
 * field is missing on decode.
 */
package com.calreza.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoriesFile(
    val schemaVersion: Int = 1,
    val custom: List<CustomCategory> = emptyList(),
)
