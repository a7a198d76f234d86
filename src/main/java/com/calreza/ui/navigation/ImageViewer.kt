/*
 * Serializable navigation key holding a URI as a plain String, a type that kotlinx.serialization
 * encodes natively.
 */
package com.calreza.ui.navigation

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
data class ImageViewer(
    val uriString: String,
) : NavKey
