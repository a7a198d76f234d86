/*
 * Builds a brush for loading placeholders whose light diagonal band sweeps across forever. Two
 * theme colours form the gradient, and an infinite transition moves its end point along the
 * diagonal.
 */
package com.calreza.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/** An endlessly sweeping gradient for loading placeholders (skeleton cards). */
@Composable
fun shimmerBrush(): Brush {
    // The darker theme surface fills everything outside the moving band.
    val base = MaterialTheme.colorScheme.surfaceContainerHighest
    val highlight = MaterialTheme.colorScheme.surfaceContainerLow
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Runs linearly from 0 to 1000 px in 1200 ms, then jumps back to 0 because of Restart.
    val offset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerOffset",
    )
    // The band is 300 px long and ends at the offset. At offset 600 it runs from (300,300) to
    // (600,600). The default Clamp tiling fills the rest with base.
    return Brush.linearGradient(
        colors = listOf(base, highlight, base),
        start = Offset(offset - 300f, offset - 300f),
        end = Offset(offset, offset),
    )
}
