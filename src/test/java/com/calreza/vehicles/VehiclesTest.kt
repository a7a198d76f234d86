/*
 * Robolectric UI tests that seed the vault folder with vehicle.json files and can store a last
 * route so the app reopens on a given screen. Only after that do they launch MainActivity through
 * ActivityScenario. The compose rule is empty because no activity exists until start() runs, and
 * close() ends the scenario after each test. Each test drives the vehicle list or the add/edit
 * form and checks the result both on screen and in the vault, through app.vaultStorage and the
 * folder listing. Premium comes from the debug billing override or a simulated purchase, so the
 * free-tier gate and the premium path both run without a store.
 */
package com.calreza.vehicles

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.calreza.MainActivity
import com.calreza.R
import com.calreza.VaultRule
import com.calreza.app
import com.calreza.data.billing.DebugBillingActions
import com.calreza.data.model.Vehicle
import com.calreza.data.preferences.DebugBillingOverrideMode
import com.calreza.text
import com.calreza.ui.TestTags
import com.calreza.waitForTag
import com.calreza.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The vehicle list, the add/edit vehicle form and the free tier's read-only gate (jobs 4, 5, 6, 15). */
@RunWith(RobolectricTestRunner::class)
class VehiclesTest {
    private val vault = VaultRule()
    /**
     * Attaches to whatever activity start() launches, so vault files and preferences can be
     * written before the app reads them.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(compose)

    /**
     * Null until start() runs. The recreate() and onActivity() calls in the tests go through it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /** Writes [vehicles] as the app stores them, restores [route] as the last one, then starts the app. */
    private fun start(vararg vehicles: Vehicle, route: String? = null) {
        // Each vehicle's folder is named by its id and is created first, since writeText makes no
        // parent folders.
        vehicles.forEach { File(vault.dir, "vehicles/${it.id}").mkdirs() }
        vehicles.forEach { File(vault.dir, "vehicles/${it.id}/vehicle.json").writeText(Json.encodeToString(it)) }
        if (route != null) {
            // commit() writes synchronously, so the route is saved before the activity starts. The
            // routes used here are add-vehicle and edit-vehicle|<id>.
            app.getSharedPreferences("calreza_navigation", Context.MODE_PRIVATE).edit()
                .putString("last_route", route).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The nickname is the id with its first letter upper-cased, so beta gives Beta. createdAt is
     * fixed so that whole vehicles can be compared.
     */
    private fun vehicle(id: String, vin: String? = null) =
        Vehicle(id = id, nickname = id.replaceFirstChar { it.uppercase() }, vin = vin, createdAt = "2020-01-02T03:04:05Z")

    /**
     * Reads through the app's own storage; a failed read, such as for a missing folder, gives
     * null.
     */
    private fun stored(id: String): Vehicle? = runBlocking { app.vaultStorage.readVehicle(id).getOrNull() }

    /**
     * Folder names under vehicles, sorted. The result is empty when the vehicles folder does not
     * exist, since list() then gives null.
     */
    private fun storedIds(): List<String> = File(vault.dir, "vehicles").list()?.sorted().orEmpty()

    /** Waits for [condition] while the main looper runs (waitUntil alone does not run it here). */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    /**
     * Replaces the field's whole text, so a prefilled value in the edit form is overwritten rather
     * than appended to.
     */
    private fun type(tag: String, value: String) = compose.onNodeWithTag(tag).performTextReplacement(value)

    private fun save() = compose.onNodeWithTag(TestTags.SAVE_BUTTON).performClick()

    private fun openAddForm() {
        compose.waitForTag(TestTags.ADD_VEHICLE_FAB)
        compose.onNodeWithTag(TestTags.ADD_VEHICLE_FAB).performClick()
        compose.waitForTag(TestTags.VEHICLE_NICKNAME_FIELD)
    }

    @Test
    fun firstRunAsksForConsentOverTheEmptyList() {
        // Version 0 marks the consent prompt as never shown, so the app shows it at launch.
        runBlocking { app.preferences.setCrashReportingConsentPromptShownVersion(0) }
        start()
        compose.waitForTag(TestTags.CONSENT_DIALOG)
        compose.waitForText(text(R.string.vehicle_empty))

        compose.onNodeWithText(text(R.string.consent_dialog_not_now)).performClick()
        // Declining records the prompt as shown at version 1 while crash reporting stays off. Each
        // poll reads the flow's first value.
        waitFor { runBlocking { app.preferences.preferences.first() }.crashReportingConsentPromptShownVersion == 1 }
        compose.onNodeWithTag(TestTags.CONSENT_DIALOG).assertDoesNotExist()
        assertFalse(app.preferences.isCrashReportingEnabledSync())
    }

    // Robolectric loops forever on a text field inside a dialog wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp")
    @Test
    fun addedVehicleLandsInListAndVault() {
        start()
        openAddForm()
        type(TestTags.VEHICLE_NICKNAME_FIELD, "My Car")
        compose.onNodeWithTag(TestTags.MAKE_FIELD).performClick()
        compose.onNodeWithTag(TestTags.MAKE_SEARCH_FIELD).performTextInput("toy")
        // The search text toy narrows the makes, so Honda is no longer listed while Toyota is.
        compose.onNodeWithTag(TestTags.makeItem("Honda")).assertDoesNotExist()
        compose.onNodeWithTag(TestTags.makeItem("Toyota")).performClick()
        compose.onNodeWithTag(TestTags.MAKE_PICKER_CONFIRM).performClick()
        type(TestTags.VEHICLE_MODEL_FIELD, "Corolla")
        type(TestTags.VEHICLE_YEAR_FIELD, "2018")
        save()

        // The vehicle's id, and with it its folder and list tag, comes from the nickname: My Car
        // gives my-car.
        compose.waitForTag(TestTags.vehicleItem("my-car"))
        compose.onNodeWithTag(TestTags.vehicleItem("my-car"))
            .assertTextContains("My Car")
            .assertTextContains("Toyota • Corolla • 2018")
            .assertTextContains(text(R.string.vehicle_no_service))
        val saved = stored("my-car")!!
        assertEquals(listOf("Toyota", "Corolla", 2018), listOf(saved.make, saved.model, saved.year))
        assert(File(vault.dir, "vehicles/my-car/vehicle.json").isFile)
    }

    @Test
    fun formRefusesBlankNicknameAndYearOutOfRange() {
        start()
        openAddForm()
        // 1899 is out of range and the nickname is left blank, so saving must show both errors and
        // write no folder.
        type(TestTags.VEHICLE_YEAR_FIELD, "1899")
        // A rotation keeps the typed value.
        scenario!!.recreate()
        compose.waitForTag(TestTags.VEHICLE_YEAR_FIELD)
        save()

        compose.waitForText(text(R.string.error_required_field))
        compose.waitForText(text(R.string.error_invalid_year))
        assertEquals(emptyList<String>(), storedIds())
    }

    @Config(qualifiers = "w320dp-h891dp")
    @Test
    fun customMakeComesFromTheCustomRow() {
        start()
        openAddForm()
        type(TestTags.VEHICLE_NICKNAME_FIELD, "Yugo")
        compose.onNodeWithTag(TestTags.MAKE_FIELD).performClick()
        compose.onNodeWithTag(TestTags.MAKE_CUSTOM_ROW).performClick()
        // The custom make holds 50 characters.
        compose.onNodeWithTag(TestTags.CUSTOM_MAKE_INPUT).performTextInput("Zastava".padEnd(60, 'x'))
        compose.onNodeWithText(text(R.string.action_confirm)).performClick()
        save()

        compose.waitForTag(TestTags.vehicleItem("yugo"))
        // Typing 60 characters (Zastava plus 53 x) leaves 50 stored: Zastava plus 43 x.
        assertEquals("Zastava".padEnd(50, 'x'), stored("yugo")!!.make)
    }

    @Test
    fun secondVehicleNeedsPremium() {
        // The add-vehicle route opens the form directly, bypassing the add button, which would
        // open the paywall for a free user with one vehicle. That makes the check on save the part
        // under test.
        start(vehicle("first"), route = "add-vehicle")
        compose.waitForTag(TestTags.VEHICLE_NICKNAME_FIELD)
        type(TestTags.VEHICLE_NICKNAME_FIELD, "Second")
        save()

        compose.waitForText(text(R.string.error_premium_required_for_additional_vehicles))
        assertEquals(listOf("first"), storedIds())
    }

    @Test
    fun premiumAllowsSecondVehicleButNotADuplicateVin() {
        runBlocking { app.preferences.setDebugBillingOverrideMode(DebugBillingOverrideMode.FORCE_PREMIUM) }
        start(vehicle("daily", vin = "1hgcm82633a004352"))
        // The override is applied asynchronously, so the form is opened only once the gate reports
        // premium.
        waitFor { app.appGate.isPremium.value }
        openAddForm()
        type(TestTags.VEHICLE_NICKNAME_FIELD, "Daily")
        // The stored VIN is in lower case and this one is in upper case, yet it still counts as a
        // duplicate.
        type(TestTags.VEHICLE_VIN_FIELD, "1HGCM82633A004352")
        save()

        compose.waitForText(text(R.string.error_duplicate_vin))
        assertEquals(listOf("daily"), storedIds())

        type(TestTags.VEHICLE_VIN_FIELD, "JH4KA7561PC008269")
        save()
        // The nickname Daily would give the id daily, which is taken, so the new vehicle gets
        // daily-2 and keeps its VIN as typed.
        compose.waitForTag(TestTags.vehicleItem("daily-2"))
        assertEquals("JH4KA7561PC008269", stored("daily-2")!!.vin)

        // Each opening of the form starts fresh, not with the last form's fields and saving state.
        openAddForm()
        compose.onNodeWithTag(TestTags.VEHICLE_NICKNAME_FIELD).assert(!hasText("Daily", substring = true))
        compose.onNodeWithTag(TestTags.SAVE_BUTTON).assertIsEnabled()
        type(TestTags.VEHICLE_NICKNAME_FIELD, "Draft")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openAddForm()
        compose.onNodeWithTag(TestTags.VEHICLE_NICKNAME_FIELD).assert(!hasText("Draft", substring = true))
    }

    @Test
    fun eachOpenedVehicleShowsItsOwnDetail() {
        start(vehicle("alpha"), vehicle("beta"))
        for ((shown, other) in listOf("Alpha" to "Beta", "Beta" to "Alpha")) {
            compose.waitForTag(TestTags.vehicleItem(shown.lowercase()))
            compose.onNodeWithTag(TestTags.vehicleItem(shown.lowercase())).performClick()
            // The other vehicle's name disappearing shows the detail screen has replaced the list
            // before the shown name is checked.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(other)).fetchSemanticsNodes().isEmpty() }
            compose.waitForText(shown)
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
    }

    @Test
    fun upgradeFromThePaywallOpensTheAddFormOncePremiumArrives() {
        start(vehicle("first"))
        compose.waitForTag(TestTags.vehicleItem("first"))
        compose.onNodeWithTag(TestTags.ADD_VEHICLE_FAB).performClick()
        // With one vehicle on the free tier, the add button opens the paywall sheet instead of the
        // form.
        compose.waitForTag(TestTags.PAYWALL_INFO_SHEET)

        // Upgrade starts the purchase and leaves the sheet open, through a rotation too.
        compose.onNodeWithText(text(R.string.paywall_sheet_cta)).performClick()
        scenario!!.recreate()
        compose.waitForTag(TestTags.PAYWALL_INFO_SHEET)
        // The billing manager here implements DebugBillingActions, which lets the test complete
        // the purchase that the Upgrade button started.
        runBlocking { (app.billingManager as DebugBillingActions).simulatePurchaseSuccess() }

        // Once premium arrives, the form opens by itself and the sheet closes.
        compose.waitForTag(TestTags.VEHICLE_NICKNAME_FIELD)
        compose.onNodeWithTag(TestTags.PAYWALL_INFO_SHEET).assertDoesNotExist()
    }

    @Test
    fun editKeepsCreatedAtAndServiceSummaryAndCopiesVin() {
        val original = vehicle("wagon", vin = "WVWZZZ1JZXW000001")
            .copy(make = "Volkswagen", model = "Golf", year = 2001, lastServiceDate = "2024-05-06", recordCount = 3)
        start(original)
        compose.waitForTag(TestTags.vehicleItem("wagon"))
        compose.onNodeWithTag(TestTags.vehicleItem("wagon")).performClick()
        compose.waitForTag(TestTags.EDIT_BUTTON)
        compose.onNodeWithTag(TestTags.EDIT_BUTTON).performClick()
        compose.waitForText("WVWZZZ1JZXW000001")

        compose.onNodeWithTag(TestTags.VEHICLE_VIN_COPY_BUTTON).performClick()
        compose.waitForText(text(R.string.vehicle_vin_copied))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("WVWZZZ1JZXW000001", clipboard.primaryClip!!.getItemAt(0).text.toString())

        type(TestTags.VEHICLE_NICKNAME_FIELD, "Family wagon")
        save()
        waitFor { stored("wagon")?.nickname == "Family wagon" }
        // Only the nickname differs from the original. createdAt and the service summary survive
        // the edit, and the id, and so the folder, stays wagon.
        assertEquals(original.copy(nickname = "Family wagon"), stored("wagon"))
        assertEquals(listOf("wagon"), storedIds())
    }

    @Test
    fun readOnlyAppOpensPaywallInsteadOfWriting() {
        // Two vehicles and no premium put the app in its read-only state, and the route opens the
        // edit form for alpha directly.
        start(vehicle("alpha"), vehicle("beta"), route = "edit-vehicle|alpha")
        compose.waitForText("Alpha")
        type(TestTags.VEHICLE_NICKNAME_FIELD, "Renamed")
        save()

        compose.waitForTag(TestTags.PAYWALL_INFO_SHEET)
        compose.waitForText(text(R.string.paywall_sheet_headline))
        // Runs pending work so that a write, had one started, would be on disk before the file is
        // read.
        compose.waitForIdle()
        assertEquals("Alpha", stored("alpha")!!.nickname)

        compose.onNodeWithText(text(R.string.paywall_sheet_dismiss)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(R.string.paywall_sheet_headline))).fetchSemanticsNodes().isEmpty() }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForTag(TestTags.PAYWALL_STATUS_CARD)
        compose.onNodeWithTag(TestTags.ADD_VEHICLE_FAB).performClick()
        compose.waitForTag(TestTags.PAYWALL_INFO_SHEET)
        // The add button also opens the paywall instead of the form, and no folder was added or
        // removed.
        compose.onNodeWithTag(TestTags.VEHICLE_NICKNAME_FIELD).assertDoesNotExist()
        assertEquals(listOf("alpha", "beta"), storedIds())
    }
}
