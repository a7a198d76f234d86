package com.calreza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** First start: Setup's two steps lead to the vehicle list. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val vault = VaultRule(configure = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(compose)

    @Test
    fun freshInstallShowsSetupFirstStep() {
        compose.onNodeWithText(text(R.string.setup_title)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.setup_choose_folder)).assertIsDisplayed()
    }

    @Test
    fun setupPicksFolderRecordsConsentAndOpensVehicleList() {
        compose.onNodeWithText(text(R.string.setup_choose_folder)).performClick()
        val activity = shadowOf(compose.activity)
        // Takes the request the click started, which Robolectric records instead of launching
        // another app.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val folder = Uri.fromFile(vault.dir)
        // Delivers the folder as the picker's result, with RESULT_OK and the URI as data.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(folder))

        compose.onNodeWithText(text(R.string.setup_complete)).performClick()
        compose.waitForText(text(R.string.vehicle_empty))

        assertEquals(folder.toString(), app.preferences.getVaultUriSync())
        // Completing setup here leaves crash reporting on; VaultRule's configured path records the
        // opposite decision.
        assertTrue(app.preferences.isCrashReportingEnabledSync())
    }
}
