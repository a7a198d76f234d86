package com.calreza.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigation3.runtime.NavBackStack
import com.calreza.ui.theme.appTopAppBarColors

// Accessors for the settings dialog flags and the composables for the vault and top bar actions.
private object SettingsScreenKt {
    /**
     * Each show/set pair reads or writes a MutableState that the caller passes in. The caller owns
     * that state, so whether a flag survives recomposition depends on how the caller created it.
     */
    private fun showOdometerDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    /**
     * Writing the value notifies Compose, so composables that read this flag recompose with the
     * new value.
     */
    private fun setShowOdometerDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showCurrencyDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    private fun setShowCurrencyDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showCustomCurrencyDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    private fun setShowCustomCurrencyDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showCrashConfirmation(delegate: MutableState<Boolean>): Boolean = delegate.value

    private fun setShowCrashConfirmation(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    private fun showPrivacyDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

    private fun setShowPrivacyDialog(delegate: MutableState<Boolean>, value: Boolean) {
        delegate.value = value
    }

    @Composable
    private fun MoveVaultButton(viewModel: SettingsViewModel) {
        // The test tag is how UI tests find this button, so renaming the string breaks those
        // lookups.
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.MoveVault)
            },
            modifier = Modifier.testTag("settings_vault_move_action"),
            content = ComposableSingletons.SettingsScreenKt.lambda240339544
        )
    }

    @Composable
    private fun VaultActionsRow(viewModel: SettingsViewModel) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This sends the same StartFresh event as StartFreshButton. The row holds no state of
            // its own, and the view model decides what each event changes.
            TextButton(
                onClick = {
                    viewModel.onEvent(SettingsEvent.StartFresh)
                },
                modifier = Modifier.testTag("settings_vault_fresh_action"),
                content = ComposableSingletons.SettingsScreenKt.lambda353056498
            )
            TextButton(
                onClick = {
                    viewModel.onEvent(SettingsEvent.DismissMoveDialog)
                },
                content = ComposableSingletons.SettingsScreenKt.lambda1797291931
            )
        }
    }

    @Composable
    private fun StartFreshButton(viewModel: SettingsViewModel) {
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.StartFresh)
            },
            content = ComposableSingletons.SettingsScreenKt.lambda1901520934
        )
    }

    @Composable
    private fun DismissUseExistingVaultButton(viewModel: SettingsViewModel) {
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.DismissUseExistingVaultDialog)
            },
            content = ComposableSingletons.SettingsScreenKt.lambda1483632232
        )
    }

    @Composable
    private fun DismissConflictButton(viewModel: SettingsViewModel) {
        TextButton(
            onClick = {
                viewModel.onEvent(SettingsEvent.DismissConflictDialog)
            },
            content = ComposableSingletons.SettingsScreenKt.lambda824967525
        )
    }

    @Composable
    private fun SettingsTopAppBar(backStack: NavBackStack) {
        // The back stack is used only by the navigation icon, so that icon is the only place this
        // bar touches navigation.
        TopAppBar(
            title = ComposableSingletons.SettingsScreenKt.lambda1561008469,
            navigationIcon = {
                settingsScreenLambda36_0(backStack, currentComposer, 0)
            },
            colors = appTopAppBarColors()
        )
    }
}
