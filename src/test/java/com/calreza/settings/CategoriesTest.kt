/*
 * Robolectric UI tests for the categories settings screen, run against an empty vault. Before each
 * test, the screen is opened from Settings and the test waits for a predefined label. storedCustom
 * reads the "custom" array of categories.json directly, to check what was written, and
 * waitForVault polls it while letting the main looper idle. One test adds a custom category,
 * writes by hand a vehicle and a record that use it, and checks that the delete confirmation
 * counts that record before deleting it. The other checks that a name is required and is cut to 50
 * characters.
 */
package com.calreza.settings

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calreza.MainActivity
import com.calreza.R
import com.calreza.VaultRule
import com.calreza.app
import com.calreza.data.model.PredefinedCategory
import com.calreza.text
import com.calreza.ui.TestTags
import com.calreza.waitForTag
import com.calreza.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Categories (job 13): predefined list, custom ones added and deleted, stored in categories.json. */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field in a dialog window never lets Compose go idle under Robolectric
// (robolectric/robolectric#8460); the currency and category dialogs hold one.
@Config(qualifiers = "w320dp-h891dp")
class CategoriesTest {
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(compose)

    @Before
    fun openCategories() {
        compose.waitForTag(TestTags.SETTINGS_BUTTON)
        compose.onNodeWithTag(TestTags.SETTINGS_BUTTON).performClick()
        compose.waitForText(text(R.string.settings_categories))
        // The entry may sit below the visible part of Settings, so it is scrolled into view first.
        compose.onNodeWithText(text(R.string.settings_categories)).performScrollTo().performClick()
        compose.waitForText(text(R.string.category_oil_change))
    }

    /** The custom categories stored in the vault, as (id, label). */
    private fun storedCustom(): List<Pair<String, String>> {
        val file = File(vault.dir, "categories.json")
        // No file yet means no custom categories have been stored.
        if (!file.exists()) return emptyList()
        val custom = JSONObject(file.readText()).getJSONArray("custom")
        // Each entry of the array is read as its "id" and "label" strings.
        return (0 until custom.length()).map { custom.getJSONObject(it).let { c -> c.getString("id") to c.getString("label") } }
    }

    /** Waits for the vault to reach [condition]; idling lets the view model's coroutines resume on the main looper. */
    private fun waitForVault(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    private fun addCategory(label: String) {
        compose.onNodeWithTag(TestTags.CATEGORY_NAME_FIELD).performTextReplacement(label)
        compose.onNodeWithTag(TestTags.SAVE_BUTTON).assertIsEnabled().performClick()
        // The wait ends once any custom entry exists, so it confirms only the first category
        // added. Each test adds just one.
        waitForVault { storedCustom().isNotEmpty() }
    }

    private fun openAddDialog() = compose.onNodeWithTag(TestTags.ADD_CATEGORY_BUTTON).performScrollTo().performClick()

    @Test
    fun predefinedListedAndCustomAddedThenDeletedWithUsageCount() {
        // Predefined categories are tagged with the same item tag, keyed by their ids.
        PredefinedCategory.entries.forEach { compose.onNodeWithTag(TestTags.customCategoryItem(it.id)).assertExists() }

        openAddDialog()
        addCategory("Track days")
        // The id is made by the app, so it is read back from the file.
        val (id, label) = storedCustom().single()
        assertEquals("Track days", label)
        compose.waitForTag(TestTags.customCategoryItem(id))

        // One record uses it: the delete confirmation says so.
        File(vault.dir, "vehicles/v1/records").mkdirs()
        File(vault.dir, "vehicles/v1/vehicle.json").writeText("""{"id":"v1","nickname":"Car","createdAt":"2024-01-01"}""")
        File(vault.dir, "vehicles/v1/records/r1.json").writeText(
            """{"id":"r1","vehicleId":"v1","date":"2024-02-01","category":"$id","createdAt":"2024-02-01","updatedAt":"2024-02-01"}""",
        )
        compose.onNode(
            hasContentDescription(text(R.string.action_delete)) and hasAnyAncestor(hasTestTag(TestTags.customCategoryItem(id))),
        ).performClick()
        // The plural text is built for quantity 1, with the label and the count as its arguments.
        compose.waitForText(app.resources.getQuantityString(R.plurals.category_delete_confirm_with_count, 1, label, 1))
        compose.onNodeWithTag(TestTags.CONFIRM_DELETE_BUTTON).performClick()

        // The entry leaves the file first, and the list item then disappears from the screen.
        waitForVault { storedCustom().isEmpty() }
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasTestTag(TestTags.customCategoryItem(id))).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun customNameIsRequiredAndKeptTo50Characters() {
        openAddDialog()
        // Save stays disabled both for an empty name and for one made only of spaces.
        compose.onNodeWithTag(TestTags.SAVE_BUTTON).assertIsNotEnabled()
        compose.onNodeWithTag(TestTags.CATEGORY_NAME_FIELD).performTextInput("   ")
        compose.onNodeWithTag(TestTags.SAVE_BUTTON).assertIsNotEnabled()

        addCategory("x".repeat(60))
        // A 60-character name is stored as its first 50 characters.
        assertEquals("x".repeat(50), storedCustom().single().second)
    }
}
