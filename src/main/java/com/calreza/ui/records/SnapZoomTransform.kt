/*
 * Jumps the scale and both offsets to new values with no animation, scale first. Each snapTo also
 * cancels any animation running on that Animatable, such as a spring reset. The offsets are taken
 * from clamped as given.
 */
package com.calreza.ui.records

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class SnapZoomTransform(
    private val scaleAnim: Animatable<Float, AnimationVector1D>,
    private val newScale: Float,
    private val offsetXAnim: Animatable<Float, AnimationVector1D>,
    private val clamped: Offset,
    private val offsetYAnim: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scaleAnim.snapTo(newScale)
        offsetXAnim.snapTo(clamped.x)
        offsetYAnim.snapTo(clamped.y)
    }
}
