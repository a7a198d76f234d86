/*
 * Robolectric UI tests for the add and edit record form, run against a vault seeded with just the
 * vehicle. openForm goes from the vehicle list to the vehicle and opens the form from its add
 * button. save clicks Save and then waits both for the vehicle screen and for a record JSON file
 * in the vault, so later checks read a file that has been written. The tests cover a full save
 * followed by an edit that must keep createdAt, field validation with its bounds, and attachments
 * answered through Robolectric's shadowed document picker, which are copied into the record's
 * folder or deleted when removed.
 */
package com.calreza.records

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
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
import com.calreza.text
import com.calreza.ui.TestTags
import com.calreza.waitForTag
import com.calreza.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The add/edit record form: saving, editing, validation and attachments. */
@RunWith(RobolectricTestRunner::class)
class RecordFormTest {
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * SeedRule gets no records here, so the vehicle starts with an empty history.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(SeedRule(vault)).around(compose)

    private fun openForm() {
        compose.openVehicle()
        compose.onNodeWithTag(TestTags.ADD_RECORD_FAB).performClick()
        compose.waitForTag(TestTags.RECORD_ODOMETER_FIELD)
    }

    private fun save() {
        compose.onNodeWithTag(TestTags.SAVE_BUTTON).performClick()
        compose.waitForTag(TestTags.ADD_RECORD_FAB)
        // This waits only until at least one record file exists. That holds right after the first
        // save, so it cannot confirm a second write.
        compose.waitUntil(5_000) { vault.recordFiles().isNotEmpty() }
    }

    @Test
    fun savedRecordAppearsInDetailAndVaultAndEditKeepsCreatedAt() {
        openForm()
        compose.onNodeWithTag(TestTags.RECORD_ODOMETER_FIELD).performTextInput("12345")
        compose.onNodeWithTag(TestTags.RECORD_COST_FIELD).performTextInput("49.9")
        // The category picker is opened through the node that has both the label text and a click
        // action. The choice and the OK button are then matched only inside the bottom sheet, so
        // the same text elsewhere on screen is not taken.
        compose.onNode(hasText(text(R.string.record_category)) and hasClickAction()).performClick()
        val inSheet = hasAnyAncestor(hasTestTag(TestTags.CATEGORY_BOTTOM_SHEET))
        compose.onNode(hasText(text(R.string.category_oil_change)) and inSheet).performClick()
        compose.onNode(hasText(text(R.string.action_ok)) and inSheet).performClick()
        compose.onNodeWithTag(TestTags.PERFORMER_FIELD).performTextInput("Joe's Garage")
        compose.onNodeWithTag(TestTags.NOTES_FIELD).performScrollTo().performTextInput("Synthetic")
        save()

        val file = vault.recordFiles().single()
        val saved = readRecord(file)
        // All fields are compared as one list so that a failure shows all of them. The currency is
        // "USD" although none was typed, and the chosen category is expected to yield exactly one
        // work item with the same id.
        assertEquals(listOf(12345, 49.9, "USD", "Joe's Garage", "Synthetic", "oil-change", listOf("oil-change")),
            listOf(saved.odometer, saved.cost, saved.currency, saved.performer, saved.notes, saved.category,
                saved.workItems.map { it.id }))
        compose.waitForTag(TestTags.recordItem(saved.id))
        // A cost of 49.9 is listed with two decimals and its currency, as "49.90 USD".
        compose.onNodeWithText("49.90 USD").assertExists()

        // Back-date the record so that a createdAt rewritten on edit would show.
        val createdAt = "2020-01-01T00:00:00Z"
        // The file is overwritten straight through the repository, outside the UI, before the
        // record is opened for editing.
        runBlocking { app.recordRepository.saveRecord(saved.copy(createdAt = createdAt)) }
        compose.onNodeWithTag(TestTags.recordItem(saved.id)).performClick()
        compose.waitForTag(TestTags.EDIT_BUTTON)
        compose.onNodeWithTag(TestTags.EDIT_BUTTON).performClick()
        compose.waitForText(text(R.string.record_edit))
        // Waiting for the stored notes ensures the form holds the saved record before its text is
        // replaced.
        compose.waitForText("Synthetic")
        compose.onNodeWithTag(TestTags.NOTES_FIELD).performScrollTo().performTextReplacement("Synthetic 5W-30")
        compose.onNodeWithTag(TestTags.SAVE_BUTTON).performClick()
        // save() is not reused here, because its wait for any record file is already met. Polling
        // the file for the new notes confirms the edit was written.
        compose.waitUntil(5_000) { readRecord(file).notes == "Synthetic 5W-30" }

        val edited = readRecord(file)
        // Editing must rewrite the same file, never add a second one.
        assertEquals(listOf(file), vault.recordFiles())
        assertEquals(createdAt, edited.createdAt)
        assertEquals(12345, edited.odometer)
    }

    @Test
    fun invalidValuesShowTheirErrorAndSaveNothing() {
        openForm()
        // A form left unsaved does not come back at the next opening.
        compose.onNodeWithTag(TestTags.RECORD_ODOMETER_FIELD).performTextInput("12")
        // Back is sent through the activity's OnBackPressedDispatcher, as a system back press
        // would be.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForTag(TestTags.ADD_RECORD_FAB)
        compose.onNodeWithTag(TestTags.ADD_RECORD_FAB).performClick()
        compose.waitForTag(TestTags.RECORD_ODOMETER_FIELD)
        compose.onNodeWithTag(TestTags.RECORD_ODOMETER_FIELD).assert(!hasText("12"))
        val save = compose.onNodeWithTag(TestTags.SAVE_BUTTON)
        // An empty form cannot be saved. Choosing the DIY performer on its own is not enough
        // either.
        save.assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.record_is_diy)).performClick()
        save.assertIsNotEnabled() // the odometer is still empty

        // Save has to be enabled for each bad value, so these errors appear only once Save is
        // clicked, not by disabling the button. Each call replaces the field's whole text and then
        // waits for the expected error message.
        fun rejects(fieldTag: String, value: String, @StringRes error: Int) {
            compose.onNodeWithTag(fieldTag).performTextReplacement(value)
            save.assertIsEnabled().performClick()
            compose.waitForText(text(error))
        }
        // The odometer accepts digits only and at most 9_999_999, so 10000000 is rejected.
        rejects(TestTags.RECORD_ODOMETER_FIELD, "12a", R.string.error_invalid_odometer)
        rejects(TestTags.RECORD_ODOMETER_FIELD, "10000000", R.string.error_invalid_odometer_max)
        // A valid odometer is set first so that the cost errors below are the ones shown.
        compose.onNodeWithTag(TestTags.RECORD_ODOMETER_FIELD).performTextReplacement("9999999")
        // The cost allows at most two decimals and must stay below 1000000.
        rejects(TestTags.RECORD_COST_FIELD, "12.345", R.string.error_invalid_cost_decimals)
        rejects(TestTags.RECORD_COST_FIELD, "1000000", R.string.error_invalid_cost)
        compose.waitForIdle()
        // None of the rejected submits may write a file, and the form screen stays open.
        assertTrue(vault.recordFiles().isEmpty())
        compose.onNodeWithTag(TestTags.SCREEN_TITLE).assertExists()

        // The largest values allowed are saved.
        compose.onNodeWithTag(TestTags.RECORD_COST_FIELD).performTextReplacement("999999.99")
        save()
        val saved = readRecord(vault.recordFiles().single())
        // The DIY choice is stored as the performer value "performer_diy". Both upper bounds are
        // saved unchanged.
        assertEquals(listOf(9_999_999, 999_999.99, "performer_diy"), listOf(saved.odometer, saved.cost, saved.performer))
    }

    @Test
    fun pickedAttachmentIsKeptAndRemovedOneIsDeleted() {
        openForm()
        compose.onNodeWithTag(TestTags.RECORD_ODOMETER_FIELD).performTextInput("100")
        compose.onNodeWithText(text(R.string.record_is_diy)).performClick()
        pick("receipt.pdf")
        pick("scratch.txt")
        // A picked file is already copied somewhere under the records folder before the record is
        // saved. walk() searches the whole tree because the record id is not yet known.
        val scratch = vault.recordsDir().walk().single { it.name == "scratch.txt" }

        compose.onNodeWithTag(TestTags.removeAttachment("scratch.txt")).performScrollTo().performClick()
        compose.onNodeWithTag(TestTags.CONFIRM_DELETE_BUTTON).performClick()
        // Confirming the removal deletes the copied file from disk, not just its thumbnail.
        compose.waitUntil(5_000) { !scratch.exists() }
        compose.onNodeWithTag(TestTags.attachmentThumbnail("scratch.txt")).assertDoesNotExist()
        save()

        val saved = readRecord(vault.recordFiles().single())
        assertEquals(listOf("receipt.pdf"), saved.attachments)
        // The kept file holds the source's text, which shows its bytes were copied into the folder
        // named after the saved record's id.
        assertEquals("receipt.pdf bytes", File(vault.recordsDir(), "${saved.id}/receipt.pdf").readText())
        assertFalse(File(vault.recordsDir(), "${saved.id}/scratch.txt").exists())
    }

    /** Taps "Pick a file" and answers the document picker with a file named [name]. */
    private fun pick(name: String) {
        // Each source file contains "<name> bytes", so a copy can be traced back to its source.
        val source = File(app.cacheDir, name).apply { writeText("$name bytes") }
        compose.onNodeWithTag(TestTags.ATTACHMENT_PICK_FILE_BUTTON).performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        // The request the button started is taken from the shadow activity and must be an
        // open-document intent.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picker's answer is delivered as RESULT_OK with a file URI to the source.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        compose.waitForTag(TestTags.attachmentThumbnail(name))
    }
}
