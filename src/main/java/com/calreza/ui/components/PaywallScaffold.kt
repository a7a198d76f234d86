/*
 * Wraps a Material 3 Scaffold and, while showPaywallSheet is true, also composes PaywallInfoSheet.
 * The sheet gets the pending flag, the dismiss callback and the same SnackbarHostState that the
 * default snackbar host displays.
 */
package com.calreza.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun PaywallScaffold(
    snackbarHostState: SnackbarHostState,
    topBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    showPaywallSheet: Boolean = false,
    isPremiumPending: Boolean = false,
    onDismissPaywallSheet: () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = { SnackbarHost(snackbarHostState) },
    content: @Composable (PaddingValues) -> Unit,
) {
    // The caller owns visibility. The sheet leaves composition only when the caller sets
    // showPaywallSheet to false. Because onDismissPaywallSheet defaults to a no-op, a caller that
    // omits it never hides the sheet through dismissal.
    if (showPaywallSheet) {
        PaywallInfoSheet(
            isPending = isPremiumPending,
            onDismiss = onDismissPaywallSheet,
            snackbarHostState = snackbarHostState,
        )
    }
    Scaffold(
        modifier = modifier,
        topBar = topBar,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        content = content,
    )
}
