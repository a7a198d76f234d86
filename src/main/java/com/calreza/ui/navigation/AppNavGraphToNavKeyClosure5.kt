package com.calreza.ui.navigation

internal object AppNavGraphToNavKeyClosure5 : (String) -> ImageViewer {
    override fun invoke(uriString: String): ImageViewer = ImageViewer(uriString)
}
