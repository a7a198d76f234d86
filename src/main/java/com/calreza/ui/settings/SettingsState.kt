/*
 * Holds everything the settings screen shows as one immutable value. Its defaults describe the
 * screen before data arrives: no vault chosen, kilometres, USD, empty version text and every flag
 * off.
 */
package com.calreza.ui.settings

import android.net.Uri

import com.calreza.data.model.OdometerUnit
import com.calreza.data.preferences.DebugBillingOverrideMode

/**
 * Updates produce new instances through copy(), which leaves every untouched field as it was.
 */
data class SettingsState(
    val vaultUriString: String? = null,
    val defaultOdometerUnit: OdometerUnit = OdometerUnit.KM,
    val defaultCurrency: String = "USD",
    val appVersion: String = "",
    val isValidating: Boolean = false,
    val isMigrating: Boolean = false,
    val showMoveOrFreshDialog: Boolean = false,
    val showConflictDialog: Boolean = false,
    val showUseExistingVaultDialog: Boolean = false,
    val pendingNewUri: Uri? = null,
    val isPremium: Boolean = false,
    val isPremiumPending: Boolean = false,
    val isReadOnly: Boolean = false,
    val isRestoringPurchases: Boolean = false,
    val debugOverrideMode: DebugBillingOverrideMode = DebugBillingOverrideMode.NONE,
    val crashReportingEnabled: Boolean = false,
)
