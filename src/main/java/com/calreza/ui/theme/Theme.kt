package com.calreza.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.colorResource
import com.calreza.R

/**
 * The app's Material 3 theme: a light or dark colour scheme following the system setting,
 * with the brand colours from res/values/colors.xml.
 */
@Composable
fun CalrezaTheme(content: @Composable () -> Unit) {
    val primary = colorResource(R.color.colorPrimary)
    val onPrimary = colorResource(R.color.colorOnPrimary)
    val colorScheme = if (isSystemInDarkTheme()) {
        val backgroundDark = colorResource(R.color.background_dark)
        darkColorScheme(
            primary = primary,
            onPrimary = onPrimary,
            background = backgroundDark,
            surface = backgroundDark,
        )
    } else {
        lightColorScheme(
            primary = primary,
            onPrimary = onPrimary,
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/** Colours shared by every top app bar of the app. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun appTopAppBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = MaterialTheme.colorScheme.surface,
    scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
    titleContentColor = MaterialTheme.colorScheme.onSurface,
)

/** Background of the paywall / premium cards: the brand colour, dimmed in dark mode. */
@Composable
fun paywallContainerColor(isDark: Boolean = isSystemInDarkTheme()): Color {
    val primary = colorResource(R.color.colorPrimary)
    return if (isDark) lerp(primary, colorResource(R.color.background_dark), 0.4f) else primary
}

/** Text and icon colour drawn on [paywallContainerColor]. */
@Composable
fun paywallContentColor(isDark: Boolean = isSystemInDarkTheme()): Color =
    colorResource(R.color.colorOnPrimary)
