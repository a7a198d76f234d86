package com.calreza.ui.util

import androidx.activity.compose.LocalActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.calreza.CalrezaApplication
import com.calreza.R
import com.calreza.data.billing.BillingLaunchResult
import kotlinx.coroutines.launch

/**
 * Returns a callback that starts the Play purchase flow for premium. A launch that fails is
 * reported in [snackbarHostState] (billing_error with the reason, or billing_error_unknown).
 */
@Composable
fun rememberUpgradeLauncher(snackbarHostState: SnackbarHostState): () -> Unit {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // The snackbar runs in the screen's lifecycle scope, so it still shows when the caller (for
    // example the paywall sheet) leaves the composition while it is shown.
    val lifecycleOwner = LocalLifecycleOwner.current
    return remember<() -> Unit>(context, activity, lifecycleOwner, snackbarHostState) {
        {
            val app = context.applicationContext as CalrezaApplication
            val message = if (activity == null) {
                context.getString(R.string.billing_error_unknown)
            } else {
                when (val result = app.billingManager.launchPremiumPurchaseFlow(activity)) {
                    BillingLaunchResult.Success -> null
                    BillingLaunchResult.BillingUnavailable -> context.getString(
                        R.string.billing_error,
                        context.getString(R.string.restore_error_billing_unavailable),
                    )
                    is BillingLaunchResult.Error -> context.getString(
                        R.string.billing_error,
                        result.responseCode.toString(),
                    )
                }
            }
            if (message != null) {
                lifecycleOwner.lifecycleScope.launch { snackbarHostState.showSnackbar(message) }
            }
        }
    }
}
