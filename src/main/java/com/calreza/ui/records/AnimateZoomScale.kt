/*
 * Springs the scale Animatable to a fixed target with the given spring; the double-tap handler
 * launches it next to both pan animations so zoom and pan land together.
 */
package com.calreza.ui.records

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import kotlinx.coroutines.CoroutineScope

internal class AnimateZoomScale(
    private val scaleAnim: Animatable<Float, AnimationVector1D>,
    private val newScale: Float,
    private val animSpec: SpringSpec<Float>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scaleAnim.animateTo(newScale, animSpec)
    }
}
