/*
 * Springs the vertical offset back to 0 with the given spring spec. The scope argument is unused,
 * and the call suspends until the animation finishes or is cancelled.
 */
package com.calreza.ui.records

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import kotlinx.coroutines.CoroutineScope

internal class ResetZoomOffsetY(
    private val offsetYAnim: Animatable<Float, AnimationVector1D>,
    private val animSpec: SpringSpec<Float>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        offsetYAnim.animateTo(0f, animSpec)
    }
}
