/*
 * Immutable value for one attachment preview: id, name, image flag and URI string.
 */
package com.calreza.ui.records

internal data class AttachmentPreview(
    val id:      String,
    val name:    String,
    val isImage: Boolean,
    val uri:     String,
)
