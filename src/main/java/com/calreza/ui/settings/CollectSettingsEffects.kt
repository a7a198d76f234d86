/*
 * Connects the settings view model's one-off effects to the UI. It collects them with a single
 * handler built from the caller's navigation, snackbar and launch dependencies.
 */
package com.calreza.ui.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

/**
 * Suspends while collecting, and handles each effect one at a time in the order it was emitted.
 */
suspend fun collectSettingsEffects(
    viewModel: SettingsViewModel,
    backStack: NavBackStack<NavKey>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    fileManagerError: String,
    upgradeLauncher: () -> Unit,
) = viewModel.effects.collect(
    SettingsEffectHandler(
        backStack = backStack,
        snackbarHostState = snackbarHostState,
        context = context,
        fileManagerError = fileManagerError,
        upgradeLauncher = upgradeLauncher,
    ),
)
