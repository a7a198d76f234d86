package com.calreza.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.calreza.R

// Settings rows shown inside the card sections: the odometer unit, currency, categories,
// premium, and restore-purchases rows.
@Composable
private fun odometerUnitTitle() = Text(stringResource(R.string.settings_odometer_unit))

/**
 * Icons in these rows pass a null contentDescription. They are decorative, and accessibility
 * services read the headline text instead.
 */
@Composable
private fun odometerUnitLeading() = Icon(Icons.Default.Settings, contentDescription = null)

@Composable
private fun ColumnScope.odometerUnitRow(
    showOdometerDialog: MutableState<Boolean>,
    odometerLabel: String,
) {
    // The testTag strings on this row and the currency row are how Compose UI tests locate them.
    // Renaming a tag breaks those lookups.
    ListItem(
        headlineContent = { odometerUnitTitle() },
        modifier = Modifier
            .clickable {
                // This only sets the flag to true. Clearing it, and so closing the dialog, is left
                // to whoever shows the dialog.
                setShowOdometerDialog(showOdometerDialog, true)
            }
            .testTag("settings_odometer_unit_row"),
        supportingContent = { odometerLabelContent(odometerLabel) },
        leadingContent = { odometerUnitLeading() },
    )
}

@Composable
private fun currencyTitle() = Text(stringResource(R.string.settings_currency))

@Composable
private fun currencyLeading() = Icon(Icons.Default.Info, contentDescription = null)

@Composable
private fun ColumnScope.currencyRow(
    showCurrencyDialog: MutableState<Boolean>,
    state: State<SettingsState>,
) {
    ListItem(
        headlineContent = { currencyTitle() },
        modifier = Modifier
            .clickable {
                setShowCurrencyDialog(showCurrencyDialog, true)
            }
            .testTag("settings_currency_row"),
        supportingContent = { currencyLabelContent(state) },
        leadingContent = { currencyLeading() },
    )
}

@Composable
private fun settingsTableArrow() = Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)

@Composable
private fun categoriesTitle() = Text(stringResource(R.string.settings_categories))

@Composable
private fun settingsRowChevron() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)

@Composable
private fun ColumnScope.categoriesRow(viewModel: SettingsViewModel) {
    // This row has no testTag and no supporting text. The trailing chevron marks it as navigation
    // rather than a dialog.
    ListItem(
        headlineContent = { categoriesTitle() },
        modifier = Modifier.clickable { viewModel.onEvent(SettingsEvent.OpenCategories) },
        supportingContent = null,
        leadingContent = {
            settingsTableArrow()
        },
        trailingContent = { settingsRowChevron() },
    )
}

@Composable
private fun premiumHeadline() = Text(stringResource(R.string.settings_premium_active))

@Composable
private fun premiumSupporting() = Text(stringResource(R.string.settings_premium_thanks))

@Composable
private fun ColumnScope.premiumCard(
    premiumCardContentColor: androidx.compose.ui.graphics.Color,
    viewModel: SettingsViewModel,
    state: State<SettingsState>,
    isDark: Boolean,
) {
    // Premium users get a static, non-clickable row. Everyone else gets the upgrade row, which
    // sends RequestUpgrade.
    if (settingsState(state).isPremium) {
        // The container is transparent so the surrounding card's background shows through.
        // Supporting text uses the same content color at 0.8 alpha, so it reads as secondary to
        // the headline.
        ListItem(
            headlineContent = { premiumHeadline() },
            supportingContent = {
                premiumSupporting()
            },
            leadingContent = { premiumContent(isDark) },
            colors = ListItemDefaults.colors(
                containerColor = androidx.compose.ui.graphics.Color.Transparent,
                headlineColor = premiumCardContentColor,
                supportingColor = premiumCardContentColor.copy(alpha = 0.8f),
            ),
        )
    } else {
        ListItem(
            headlineContent = { upgradeHeadline() },
            modifier = Modifier.clickable { viewModel.onEvent(SettingsEvent.RequestUpgrade) },
            supportingContent = { upgradeSupporting() },
            leadingContent = {
                upgradeLeading()
            },
        )
    }
}

@Composable
private fun restoreTitle() = Text(stringResource(R.string.settings_restore_purchases))

@Composable
private fun restoreListIcon() = Icon(Icons.Default.Refresh, contentDescription = null)

@Composable
private fun ColumnScope.restoreRow(
    viewModel: SettingsViewModel,
    state: State<SettingsState>,
) {
    // Clicks are disabled while isRestoringPurchases is true, so repeated taps cannot queue a
    // second RestorePurchases event before the first finishes. The trailing content also reads
    // this state.
    ListItem(
        headlineContent = { restoreTitle() },
        modifier = Modifier.clickable(
            enabled = !settingsState(state).isRestoringPurchases,
        ) {
            viewModel.onEvent(SettingsEvent.RestorePurchases)
        },
        supportingContent = null,
        leadingContent = {
            restoreListIcon()
        },
        trailingContent = { restoreTrailingContent(state) },
    )
}

@Composable
private fun upgradeHeadline() = Text(stringResource(R.string.settings_upgrade_title))

@Composable
private fun upgradeSupporting() = Text(stringResource(R.string.settings_upgrade_subtitle))

@Composable
private fun upgradeLeading() = Icon(Icons.Default.Star, contentDescription = null)
