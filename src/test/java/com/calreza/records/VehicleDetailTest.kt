/*
 * Robolectric UI tests for the vehicle detail screen, with three records seeded across 2023 and
 * 2024. One test adds an unreadable file and checks the list order and the error entry. One checks
 * that deleting a record needs confirmation and that cancelling keeps it. One deletes the whole
 * vehicle. Each test opens the vehicle through the shared openVehicle helper and checks results on
 * both the screen and the vault's files.
 */
package com.calreza.records

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calreza.MainActivity
import com.calreza.R
import com.calreza.VaultRule
import com.calreza.text
import com.calreza.ui.TestTags
import com.calreza.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Vehicle detail: records by year, deleting a record or the vehicle. */
@RunWith(RobolectricTestRunner::class)
class VehicleDetailTest {
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault)
        .around(SeedRule(vault, record("old", "2023-05-01"), record("new", "2024-03-10"), record("newer", "2024-11-02")))
        .around(compose)

    @Test
    fun recordsNewestFirstUnderYearHeadersWithUnreadableAsError() {
        // The broken file is written before the vehicle is opened, so the list load reads it. Its
        // item is expected to be tagged with the file name minus ".json".
        File(vault.recordsDir(), "broken.json").writeText("{ not json")
        compose.openVehicle()
        compose.waitForText(text(R.string.record_error))

        // Each node's top edge in root coordinates is collected; the list is in order only if it
        // already equals its own sorted copy. Expected top to bottom: the 2024 header, the
        // November and March records, the 2023 header, the old record, then the unreadable one
        // last. Unclipped bounds let nodes outside the viewport be measured too.
        val order = listOf(
            hasText("2024"), hasTestTag(TestTags.recordItem("newer")), hasTestTag(TestTags.recordItem("new")),
            hasText("2023"), hasTestTag(TestTags.recordItem("old")),
            hasTestTag(TestTags.recordItem("broken")),
        ).map { compose.onNode(it).getUnclippedBoundsInRoot().top.value }
        assertEquals(order.sorted(), order)
        compose.onNodeWithTag(TestTags.recordItem("broken"))
            .assert(hasAnyDescendant(hasText(text(R.string.record_error))))
    }

    @Test
    fun deletingRecordNeedsConfirmation() {
        compose.openVehicle()
        val file = File(vault.recordsDir(), "old.json")
        // Every record item has its own delete icon, so it is matched by content description
        // within the "old" item.
        val deleteOld = hasContentDescription(text(R.string.record_delete)) and
            hasAnyAncestor(hasTestTag(TestTags.recordItem("old")))

        compose.onNode(deleteOld).performClick()
        compose.onNodeWithText(text(R.string.action_cancel)).performClick()
        compose.waitForIdle()
        // Cancelling keeps both the file and the list item.
        assertTrue(file.exists())
        compose.onNodeWithTag(TestTags.recordItem("old")).assertExists()

        compose.onNode(deleteOld).performClick()
        compose.onNodeWithTag(TestTags.CONFIRM_DELETE_BUTTON).performClick()
        // Deletion finishes asynchronously, so the test polls for the item to leave the tree
        // before checking the file.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasTestTag(TestTags.recordItem("old"))).fetchSemanticsNodes().isEmpty()
        }
        assertFalse(file.exists())
        compose.onNodeWithTag(TestTags.recordItem("new")).assertExists()
    }

    @Test
    fun deletingVehicleReturnsToListAndRemovesItsFolder() {
        compose.openVehicle()
        compose.onNodeWithTag(TestTags.MORE_OPTIONS_BUTTON).performClick()
        compose.onNodeWithTag(TestTags.DELETE_BUTTON).performClick()
        compose.onNodeWithTag(TestTags.CONFIRM_DELETE_BUTTON).performClick()

        compose.waitForText(text(R.string.vehicle_empty))
        // Deleting the vehicle removes its whole folder, records included, and leads back to the
        // empty vehicle list.
        assertFalse(File(vault.dir, "vehicles/$VEHICLE_ID").exists())
    }
}
