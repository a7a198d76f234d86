/*
 * Builds Material3 alert dialogs for an upgrade prompt and a purchase-pending notice, each with a
 * test tag for UI tests. Button taps and outside or back dismissals go to caller callbacks.
 * DismissablePendingDialog supplies its own callback, keeping the pending notice's dismissal in
 * local remembered state.
 */
package com.calreza.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.calreza.R

/**
 * Modal dialog prompting the user to upgrade.
 */
@Composable
fun UpgradeDialog(
    onUpgradeClick: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Back, an outside tap and the dismiss button all call onDismissRequest, so the caller hides
    // the dialog in one place.
    AlertDialog(
        modifier = modifier.testTag("upgrade-dialog"),
        onDismissRequest = onDismissRequest,
        title = { Text(stringResource(R.string.premium_upgrade_title)) },
        text = { Text(stringResource(R.string.premium_upgrade_message)) },
        confirmButton = {
            TextButton(onClick = onUpgradeClick) {
                Text(stringResource(R.string.premium_upgrade_button))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text(stringResource(R.string.premium_upgrade_dismiss))
            }
        },
    )
}

/**
 * Shows the purchase-pending dialog while [visible] is true. Once dismissed, it stays hidden
 * for as long as it remains in the composition.
 */
@Composable
fun DismissablePendingDialog(visible: Boolean) {
    if (visible) {
        // The state is remembered inside the if, so it leaves the composition when visible turns
        // false. For example, visible going true, false, true after a dismissal shows the dialog
        // again.
        var dismissed by remember { mutableStateOf(false) }
        if (!dismissed) {
            PurchasePendingDialog(onDismissRequest = { dismissed = true })
        }
    }
}

@Composable
fun PurchasePendingDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The confirm slot is empty, so OK is the only button and shares onDismissRequest with back
    // and outside taps.
    AlertDialog(
        modifier = modifier.testTag("purchase-pending-dialog"),
        onDismissRequest = onDismissRequest,
        title = { Text(stringResource(R.string.purchase_pending_title)) },
        text = { Text(stringResource(R.string.purchase_pending_message)) },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text(stringResource(R.string.action_ok))
            }
        },
    )
}
