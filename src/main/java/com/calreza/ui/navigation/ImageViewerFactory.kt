/*
 * Turns a URI string into an ImageViewer through a plain function type.
 */
package com.calreza.ui.navigation

internal object ImageViewerFactory : (String) -> ImageViewer {
    override fun invoke(uriString: String): ImageViewer = ImageViewer(uriString)
}
