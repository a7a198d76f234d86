package com.calreza.ui.records

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import coil.compose.AsyncImage
import com.calreza.ui.TestTags
import com.calreza.ui.components.TopBarBackButton
import kotlinx.coroutines.launch

// Largest zoom factor a pinch can reach.
private const val MAX_SCALE = 5f

// Smallest zoom factor: the image fitted to the screen.
private const val MIN_SCALE = 1f

/**
 * Full-screen viewer for one image attachment. Pinch zooms (1x-5x) and pans within the image's
 * edges; a double tap zooms to 2x around the tapped point, and a second double tap returns to 1x.
 */
@Composable
fun ImageViewerScreen(
    uriString: String,
    backStack: NavBackStack<NavKey>,
) {
    val scope = rememberCoroutineScope()
    val scaleAnim = remember { Animatable(MIN_SCALE) }
    val offsetXAnim = remember { Animatable(0f) }
    val offsetYAnim = remember { Animatable(0f) }
    // Size of the viewer area, used to keep the pan inside the edges.
    val sizeState = remember { mutableStateOf(IntSize.Zero) }

    val transformState = rememberTransformableState { centroid, zoomChange, panChange, _ ->
        val newScale = (scaleAnim.value * zoomChange).coerceIn(MIN_SCALE, MAX_SCALE)
        val zoom = newScale / scaleAnim.value
        // Zoom around the pinch centroid (the viewer centre when there is none): the point under
        // it stays in place, as the double tap does for the tapped point.
        val size = sizeState.value
        val focusX = if (centroid.isSpecified) centroid.x - size.width / 2f - offsetXAnim.value else 0f
        val focusY = if (centroid.isSpecified) centroid.y - size.height / 2f - offsetYAnim.value else 0f
        val clamped = clampOffset(
            sizeState,
            offsetXAnim.value + focusX * (1 - zoom) + panChange.x,
            offsetYAnim.value + focusY * (1 - zoom) + panChange.y,
            newScale,
        )
        scope.launch(
            block = SnapZoomTransform(
                scaleAnim,
                newScale,
                offsetXAnim,
                clamped,
                offsetYAnim,
            )
        )
    }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag(TestTags.IMAGE_VIEWER_SURFACE),
        color = Color.Black,
        contentColor = Color.White,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { sizeState.value = it }
                .pointerInput(
                    Unit,
                    DoubleTapZoomHandler(
                        scope,
                        scaleAnim,
                        offsetXAnim,
                        offsetYAnim,
                        sizeState,
                    ),
                )
                .transformable(state = transformState),
        ) {
            AsyncImage(
                model = uriString,
                contentDescription = Uri.parse(uriString).lastPathSegment,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scaleAnim.value
                        scaleY = scaleAnim.value
                        translationX = offsetXAnim.value
                        translationY = offsetYAnim.value
                    }
                    .testTag(TestTags.IMAGE_VIEWER_IMAGE),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(4.dp),
            ) {
                TopBarBackButton(onClick = { backStack.removeLastOrNull() })
            }
        }
    }
}

/**
 * Clamps a pan offset so that, at [scale], the scaled content still covers the viewer: the
 * content grows by (scale - 1) times the viewer size, half of it on each side.
 */
internal fun clampOffset(sizeState: MutableState<IntSize>, x: Float, y: Float, scale: Float): Offset {
    val size = sizeState.value
    val maxX = (size.width * (scale - 1f) / 2f).coerceAtLeast(0f)
    val maxY = (size.height * (scale - 1f) / 2f).coerceAtLeast(0f)
    return Offset(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
}
