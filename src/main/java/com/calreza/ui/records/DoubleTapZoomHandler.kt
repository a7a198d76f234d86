/*
 * Reacts to double taps by driving the viewer's shared scale and pan Animatables, the same ones
 * the pinch gesture and the image's graphics layer read. Each branch launches three child
 * coroutines, so scale, x and y spring at once with one stiff spring. The tapped-point math needs
 * the viewer size that the screen writes into the shared size state.
 */
package com.calreza.ui.records

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Double-tap handler of the image viewer: zooms to 2x around the tapped point, or back to 1x.
 */
internal class DoubleTapZoomHandler(
    private val scope: CoroutineScope,
    private val scaleAnim: Animatable<Float, AnimationVector1D>,
    private val offsetXAnim: Animatable<Float, AnimationVector1D>,
    private val offsetYAnim: Animatable<Float, AnimationVector1D>,
    private val sizeState: MutableState<IntSize>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { tapOffset ->
                val animSpec = spring<Float>(stiffness = 1500f)
                scope.launch {
                    // Reads the live scale; anything above 1x counts as zoomed, so only a tap at
                    // exactly 1x zooms in.
                    val currentScale = scaleAnim.value
                    if (currentScale > 1f) {
                        launch(block = ResetZoomScale(scaleAnim, animSpec))
                        launch(block = ResetZoomOffsetX(offsetXAnim, animSpec))
                        launch(block = ResetZoomOffsetY(offsetYAnim, animSpec))
                    } else {
                        val newScale = 2f
                        val viewerSize = sizeState.value
                        val screenCenter = Offset(viewerSize.width / 2f, viewerSize.height / 2f)
                        // Keeps the tapped point still: it sits d from the centre and moves to 2d,
                        // so the pan is d*(1-2). Example: a viewer 1000 px wide with a tap at 700
                        // gives d 200 and an offset of -200.
                        val targetOffsetX = (tapOffset.x - screenCenter.x) * (1 - newScale)
                        val targetOffsetY = (tapOffset.y - screenCenter.y) * (1 - newScale)
                        // Clamping against 2x keeps edge taps from panning past the content; here
                        // maxX = 1000*(2-1)/2 = 500, so -200 stays.
                        val clamped = clampOffset(sizeState, targetOffsetX, targetOffsetY, newScale)
                        launch(block = AnimateZoomScale(scaleAnim, newScale, animSpec))
                        launch(block = AnimateZoomOffsetX(offsetXAnim, clamped, animSpec))
                        launch(block = AnimateZoomOffsetY(offsetYAnim, clamped, animSpec))
                    }
                }
            }
        )
    }
}
