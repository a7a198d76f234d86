/*
 * Serializable work entry whose extra string fields default to an empty map.
 */
package com.calreza.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkItem(
    val id: String,
    val name: String,
    val fields: Map<String, String> = emptyMap(),
)
