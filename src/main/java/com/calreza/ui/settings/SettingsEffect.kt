/*
 * Lists the one-off actions the settings screen can emit: a snackbar message, navigation,
 * purchase, and launching a file manager or contact email.
 */
package com.calreza.ui.settings

sealed class SettingsEffect {
    data class ShowSnackbar(val message: String) : SettingsEffect()
    data object LaunchPurchaseFlow : SettingsEffect()
    data class LaunchFileManager(val vaultUriString: String) : SettingsEffect()
    data class LaunchContactEmail(val recipient: String, val subject: String) : SettingsEffect()
    data object NavigateToCategories : SettingsEffect()
    data object NavigateToReportBug : SettingsEffect()
}
