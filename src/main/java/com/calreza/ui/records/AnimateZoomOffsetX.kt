/*
 * Springs the horizontal pan Animatable to the given offset's x with the given spring, as a
 * coroutine block the double-tap handler launches beside the scale and y animations.
 */
package com.calreza.ui.records

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class AnimateZoomOffsetX(
    private val offsetXAnim: Animatable<Float, AnimationVector1D>,
    private val clamped: Offset,
    private val animSpec: SpringSpec<Float>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        offsetXAnim.animateTo(clamped.x, animSpec)
    }
}
