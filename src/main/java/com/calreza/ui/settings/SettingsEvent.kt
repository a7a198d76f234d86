/*
 * Defines the closed set of actions the settings screen can emit: navigation requests, vault
 * folder choices and dialogs, unit and currency changes, billing actions and the crash-reporting
 * switch. Because the class is sealed, a `when` over it can be checked as exhaustive, so adding a
 * subtype forces every such `when` to handle it.
 */
package com.calreza.ui.settings

import android.net.Uri
import com.calreza.data.model.OdometerUnit
import com.calreza.data.preferences.DebugBillingOverrideMode

sealed class SettingsEvent {
    data object OpenCategories : SettingsEvent()
    data object OpenReportBug : SettingsEvent()
    data object OpenContact : SettingsEvent()
    data object OpenFileManager : SettingsEvent()
    /**
     * Carries the folder Uri the user chose; as a data class, two picks of the same Uri compare
     * equal.
     */
    data class VaultFolderPicked(val uri: Uri) : SettingsEvent()
    data object MoveVault : SettingsEvent()
    data object StartFresh : SettingsEvent()
    data object DismissMoveDialog : SettingsEvent()
    data object DismissConflictDialog : SettingsEvent()
    data object DismissUseExistingVaultDialog : SettingsEvent()
    data class OdometerUnitChanged(val unit: OdometerUnit) : SettingsEvent()
    /**
     * The currency is a free string; nothing here restricts its format.
     */
    data class CurrencyChanged(val currency: String) : SettingsEvent()

    data object RequestUpgrade : SettingsEvent()

    data object RestorePurchases : SettingsEvent()

    // Debug billing overrides
    data object SimulatePurchaseSuccess : SettingsEvent()
    data object ResetBillingState : SettingsEvent()
    data class SetDebugOverride(val mode: DebugBillingOverrideMode) : SettingsEvent()

    data class CrashReportingToggled(val enabled: Boolean) : SettingsEvent()
}
