/*
 * Serializable user-defined category whose creation time is kept as plain text.
 */
package com.calreza.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomCategory(
    val id: String,
    val label: String,
    val createdAt: String,
)
