/*
 * Builds a bottom sheet that explains the premium upgrade after a write is refused. The texts
 * switch on isPending, and the upgrade button is shown only when no purchase is pending. The
 * sheet's own dismiss button and the sheet's dismiss request both go to onDismiss.
 */
package com.calreza.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.calreza.R
import com.calreza.ui.TestTags
import com.calreza.ui.util.rememberUpgradeLauncher

/**
 * Bottom sheet shown when a write is refused while the app is read-only. It explains the
 * premium upgrade and its call to action starts the purchase flow; while a purchase is
 * pending ([isPending]) it shows the pending texts and no call to action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaywallInfoSheet(
    isPending: Boolean,
    onDismiss: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // The upgrade launcher is built from the snackbar host state the caller passes in. It runs
    // only from the call-to-action button below.
    val upgradeLauncher = rememberUpgradeLauncher(snackbarHostState)
    // skipPartiallyExpanded opens the sheet fully at once, without stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.testTag(TestTags.PAYWALL_INFO_SHEET),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The heading semantics let screen readers jump straight to the headline.
            Text(
                text = if (isPending) {
                    stringResource(R.string.paywall_pending_headline)
                } else {
                    stringResource(R.string.paywall_sheet_headline)
                },
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = if (isPending) {
                    stringResource(R.string.paywall_pending_body)
                } else {
                    stringResource(R.string.paywall_sheet_body)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // While a purchase is pending, no button is drawn, so this sheet cannot start a second
            // purchase.
            if (!isPending) {
                Button(
                    onClick = { upgradeLauncher() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.paywall_sheet_cta))
                }
            }
            // Like a swipe down or a tap outside, this only calls onDismiss. The caller must
            // remove the sheet.
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.paywall_sheet_dismiss))
            }
        }
    }
}
