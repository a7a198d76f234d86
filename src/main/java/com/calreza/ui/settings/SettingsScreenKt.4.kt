package com.calreza.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.BuildConfig
import com.calreza.R
import com.calreza.data.model.OdometerUnit
import com.calreza.ui.theme.paywallContainerColor
import com.calreza.ui.theme.paywallContentColor

// Scrollable body of the settings screen: lays out the vault, preferences,
// premium, developer (debug builds only), privacy and about cards in one column.
@Composable
private fun SettingsScreenContent(
    isDark: Boolean,
    state: State<SettingsState>,
    folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    viewModel: SettingsViewModel,
    showOdometerDialog: MutableState<Boolean>,
    showCurrencyDialog: MutableState<Boolean>,
    showCrashConfirmation: MutableState<Boolean>,
    showPrivacyDialog: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The scaffold padding comes before verticalScroll, so the scroll area stays clear of the
    // insets. The 16dp horizontal padding comes after it, so it applies to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader(stringResource(R.string.settings_vault))
        // With a vault set, this card's bottom corners shrink to 4dp so it joins the actions card
        // below. Without one, it is rounded on all sides because it stands alone.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = if (state.value.vaultUriString != null) RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp) else RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { vaultCard(state, folderPicker) }

        // This must use the same test as the shape check above. Otherwise the vault card would
        // show a flat bottom edge with nothing joined under it.
        if (state.value.vaultUriString != null) {
            // A 2dp gap paired with 4dp inner corners makes two cards read as one group. The same
            // pattern is repeated below.
            Spacer(modifier = Modifier.height(2.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) { vaultActions(viewModel) }
        }

        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_preferences))
        // Any unit other than KM shows the miles label.
        val odometerUnitLabel = if (state.value.defaultOdometerUnit == OdometerUnit.KM) {
            stringResource(R.string.settings_unit_km)
        } else {
            stringResource(R.string.settings_unit_mi)
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { odometerUnitRow(showOdometerDialog, odometerUnitLabel) }

        Spacer(modifier = Modifier.height(2.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { currencyRow(showCurrencyDialog, state) }

        Spacer(modifier = Modifier.height(8.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { dashboardTags(viewModel) }

        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_premium_title))
        // The premium card's container and content colors switch together. The content color is
        // passed into the banner so its text stays readable on the paywall background.
        val cardColor = if (state.value.isPremium) paywallContainerColor(isDark) else MaterialTheme.colorScheme.surfaceContainerLow
        val contentColor = if (state.value.isPremium) paywallContentColor(isDark) else MaterialTheme.colorScheme.onSurface
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp),
            colors = CardDefaults.cardColors(containerColor = cardColor)
        ) { premiumBanner(contentColor, viewModel, state, isDark) }

        Spacer(modifier = Modifier.height(2.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { restorePurchasesBanner(viewModel, state) }

        Spacer(modifier = Modifier.height(8.dp))

        // The developer card appears only in debug builds. It carries its own trailing spacer.
        if (BuildConfig.DEBUG) {
            SectionHeader(stringResource(R.string.settings_developer_title))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) { testCrash(viewModel, state, showCrashConfirmation) }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // This adds to the spacer before it. The privacy header therefore sits 16dp below the
        // previous card in both debug and release builds.
        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_privacy))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { privacyOptions(viewModel, state, showPrivacyDialog) }

        Spacer(modifier = Modifier.height(8.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp, 24.dp, 4.dp, 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { dataActionsTop(viewModel) }

        Spacer(modifier = Modifier.height(2.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp, 4.dp, 24.dp, 24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { dataActionsBottom(viewModel) }

        Spacer(modifier = Modifier.height(8.dp))

        SectionHeader(stringResource(R.string.settings_about))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) { aboutCard(state) }

        Spacer(modifier = Modifier.height(8.dp))
    }
}
