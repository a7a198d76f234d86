/*
 * Robolectric UI tests that launch MainActivity, open the settings screen and check that each
 * setting reaches the rest of the app. They cover the unit and currency prefilled in new forms,
 * the vault folder being moved, kept or refused on disk and in app.preferences, billing restore,
 * the premium override and the crash-reporting switch. The rule chain sets up the vault, then the
 * temporary folders, and launches the activity last; teardown runs in reverse. Vault changes are
 * driven by a faked folder-picker result. Outcomes are checked both on screen and through files
 * and the synchronous preference getters.
 */
package com.calreza.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.calreza.MainActivity
import com.calreza.R
import com.calreza.VaultRule
import com.calreza.app
import com.calreza.data.model.Vehicle
import com.calreza.ui.TestTags
import com.calreza.text
import com.calreza.waitForTag
import com.calreza.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import java.io.File

/** Settings (job 12): preferences that feed the forms, vault change, billing and privacy rows. */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field in a dialog window never lets Compose go idle under Robolectric
// (robolectric/robolectric#8460); the currency and category dialogs hold one.
@Config(qualifiers = "w320dp-h891dp")
class SettingsTest {
    /**
     * Tests that keep the vault expect the app's vault URI to equal Uri.fromFile(vault.dir), so
     * this rule's folder is the vault the launched activity uses.
     */
    private val vault = VaultRule()
    private val folders = TemporaryFolder()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(folders).around(compose)

    /**
     * Waits for the settings button first because the activity may not have composed yet. The
     * vault-location row's text then serves as proof that the settings screen is showing.
     */
    private fun openSettings() {
        compose.waitForTag(TestTags.SETTINGS_BUTTON)
        compose.onNodeWithTag(TestTags.SETTINGS_BUTTON).performClick()
        compose.waitForText(text(R.string.settings_vault_location))
    }

    private fun clickText(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    /** Change location, and the system picker answers with [folder]. */
    private fun pickVaultFolder(folder: File) {
        compose.onNodeWithTag(TestTags.SETTINGS_VAULT_CHANGE_BUTTON).performClick()
        // Robolectric shows no picker. The shadow records the intent started for a result, and
        // receiveResult answers it as if the user had chosen the folder.
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
    }

    @Test
    fun odometerUnitAndCurrencyBecomeDefaultsOfNewForms() {
        openSettings()
        compose.onNodeWithTag(TestTags.SETTINGS_ODOMETER_UNIT_ROW).performClick()
        compose.onNodeWithText("MI (mi)").performClick()
        compose.waitForText(text(R.string.settings_unit_mi))
        compose.onNodeWithTag(TestTags.SETTINGS_CURRENCY_ROW).performClick()
        compose.onNodeWithTag(TestTags.CURRENCY_SEARCH_FIELD).performTextInput("EUR")
        compose.onNodeWithTag(TestTags.currencyItem("EUR")).performClick()
        // Matches a node with both the row's tag and the text EUR, so only the settings row
        // showing the saved currency counts, not the dialog's list item.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasTestTag(TestTags.SETTINGS_CURRENCY_ROW) and hasText("EUR")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.activity.onBackPressedDispatcher.onBackPressed()

        // A new vehicle takes the unit; a new record of it takes the unit and the currency.
        compose.waitForTag(TestTags.ADD_VEHICLE_FAB)
        compose.onNodeWithTag(TestTags.ADD_VEHICLE_FAB).performClick()
        compose.waitForTag(TestTags.VEHICLE_NICKNAME_FIELD)
        compose.onNodeWithTag(TestTags.VEHICLE_NICKNAME_FIELD).performTextInput("Daily")
        compose.onNodeWithTag(TestTags.SAVE_BUTTON).performClick()
        compose.waitForTag(TestTags.ADD_VEHICLE_FAB)
        compose.onNodeWithText("Daily").performClick()
        compose.waitForTag(TestTags.ADD_RECORD_FAB)
        compose.onNodeWithTag(TestTags.ADD_RECORD_FAB).performClick()
        // The new record form shows EUR without any currency being picked, which shows the default
        // came from settings.
        compose.waitForText("EUR")
        compose.onNodeWithTag(TestTags.RECORD_ODOMETER_FIELD).performTextInput("1000") // the unit shows beside a value
        compose.waitForText(text(R.string.mi))
    }

    @Test
    fun movingVaultToEmptyFolderMovesFilesAndShowsNotice() {
        openSettings()
        File(vault.dir, "vehicles/v1").mkdirs()
        File(vault.dir, "vehicles/v1/vehicle.json").writeText("""{"id":"v1","nickname":"Old","createdAt":"2024-01-01"}""")
        // A fresh, empty folder makes the app offer the move dialog rather than the conflict or
        // existing-vault dialog.
        val target = folders.newFolder("target")

        pickVaultFolder(target)
        compose.waitForText(text(R.string.settings_vault_move_title))
        compose.onNodeWithTag(TestTags.SETTINGS_VAULT_MOVE_ACTION).performClick()
        compose.waitForText(text(R.string.settings_vault_changed_title))

        assertTrue(File(target, "vehicles/v1/vehicle.json").readText().contains("Old"))
        assertFalse(File(vault.dir, "vehicles").exists())
        assertEquals(Uri.fromFile(target).toString(), app.preferences.getVaultUriSync())
    }

    @Test
    fun movingVaultKeepsTheOldFilesWhenADestinationFolderCannotBeCreated() {
        openSettings()
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        File(vault.dir, "vehicles/$id").mkdirs()
        File(vault.dir, "vehicles/$id/vehicle.json").writeText("""{"id":"$id","nickname":"Old","createdAt":"2024-01-01"}""")
        // A target 4,060 characters deep: "vehicles" fits in it, the vehicle's folder passes the
        // system's 4,096-character path limit and is refused.
        var target = folders.root
        // Each pass adds 201 characters (200 plus the separator) until the path reaches 3,810. The
        // path therefore ends below 4,011, and the last segment made below is 49 to 249 characters
        // long, under the usual 255-byte name limit.
        while (target.path.length < 3_810) target = File(target, "d".repeat(200))
        // The -1 accounts for the separator, so target.path is exactly 4,060 characters. Adding
        // /vehicles gives 4,069, within the limit, while adding the 36-character id after it gives
        // 4,106, beyond it.
        target = File(target, "d".repeat(4_060 - target.path.length - 1)).apply { mkdirs() }

        pickVaultFolder(target)
        compose.waitForText(text(R.string.settings_vault_move_title))
        compose.onNodeWithTag(TestTags.SETTINGS_VAULT_MOVE_ACTION).performClick()
        // The error string is formatted with an empty detail and matched as a substring, because
        // the shown message also carries a detail from the failed move.
        compose.waitForText(text(R.string.settings_vault_move_error, ""), substring = true)

        assertTrue(File(vault.dir, "vehicles/$id/vehicle.json").exists())
        assertEquals(Uri.fromFile(vault.dir).toString(), app.preferences.getVaultUriSync())
    }

    @Test
    fun nonVaultFolderShowsConflictAndVaultFolderOffersUseExisting() {
        openSettings()
        val other = folders.newFolder("other").also { File(it, "notes.txt").writeText("not a vault") }
        pickVaultFolder(other)
        compose.waitForText(text(R.string.settings_vault_conflict_title))
        compose.onNodeWithText(text(R.string.action_ok)).performClick()
        assertEquals(Uri.fromFile(vault.dir).toString(), app.preferences.getVaultUriSync())

        // A folder holding a vehicles subfolder counts as an existing vault, so the app offers to
        // use it instead of moving files.
        val existing = folders.newFolder("existing").also { File(it, "vehicles").mkdir() }
        pickVaultFolder(existing)
        compose.waitForText(text(R.string.settings_vault_existing_title))
        compose.onNodeWithText(text(R.string.settings_vault_use_existing_action)).performClick()
        // The preference is written asynchronously, so each check first runs Compose to idle and
        // then compares the stored URI with the chosen folder.
        compose.waitUntil(5_000) { compose.waitForIdle(); app.preferences.getVaultUriSync() == Uri.fromFile(existing).toString() }
        assertTrue(File(existing, "vehicles").exists())
    }

    @Test
    fun restorePurchasesReportsBillingUnavailable() {
        openSettings()
        clickText(R.string.restore_button)
        compose.waitForText(text(R.string.restore_error_billing_unavailable))
    }

    @Test
    fun crashReportingSwitchPersistsAndPrivacyDialogOpens() {
        openSettings()
        val switch = compose.onNodeWithTag(TestTags.SETTINGS_CRASH_REPORTING_TOGGLE).performScrollTo()
        switch.assertIsOff()
        switch.performClick()
        // assertIsOn throws until the switch shows on, so runCatching turns it into the true or
        // false that waitUntil polls.
        compose.waitUntil(5_000) { runCatching { switch.assertIsOn() }.isSuccess }
        assertTrue(app.preferences.isCrashReportingEnabledSync())

        compose.onNodeWithTag(TestTags.PRIVACY_LEARN_MORE).performScrollTo().performClick()
        compose.waitForText(text(R.string.settings_privacy_never_captured_title))
    }

    @Test
    fun debugOverrideToPremiumAllowsASecondVehicle() {
        compose.waitForTag(TestTags.SETTINGS_BUTTON)
        // With one stored vehicle, a free user's add button opens the paywall instead of the form,
        // as VehiclesTest checks. That makes the override's effect visible below.
        runBlocking { app.vehicleRepository.saveVehicle(Vehicle(id = "v1", nickname = "First", createdAt = "2024-01-01")) }
        compose.waitForText("First")
        openSettings()
        clickText(R.string.settings_billing_override_premium)
        compose.activity.onBackPressedDispatcher.onBackPressed()

        compose.waitForTag(TestTags.ADD_VEHICLE_FAB)
        compose.onNodeWithTag(TestTags.ADD_VEHICLE_FAB).performClick()
        // The nickname field appearing, instead of the paywall, shows that the override allowed a
        // second vehicle.
        compose.waitForTag(TestTags.VEHICLE_NICKNAME_FIELD)
    }
}
