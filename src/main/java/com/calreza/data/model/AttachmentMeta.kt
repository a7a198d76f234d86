/*
 * Holds one attachment's file name, its record and vehicle ids, a nullable content Uri and an
 * image flag.
 */
package com.calreza.data.model

import android.net.Uri

data class AttachmentMeta(
    val filename: String,
    val recordId: String,
    val vehicleId: String,
    val contentUri: Uri?,
    val isImage: Boolean,
)
