/*
 * Robolectric UI tests for the detail screen of one seeded service record and for the image viewer
 * it opens. The rule chain creates the vault first, then writes the vehicle and the fully filled
 * record, and only then starts MainActivity. Before each test, a real file is attached to the
 * record through the repository, and the test walks from the vehicle list to the record's detail.
 * One test checks each rendered field, then deletes the record and checks that both its JSON file
 * and its attachment folder are gone. The other opens the photo and measures double-tap zoom by
 * mapping image-local points to root coordinates.
 */
package com.calreza.records

import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.calreza.MainActivity
import com.calreza.R
import com.calreza.VaultRule
import com.calreza.app
import com.calreza.data.model.WorkItem
import com.calreza.text
import com.calreza.ui.TestTags
import com.calreza.waitForTag
import com.calreza.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Record detail (fields, delete) and the image viewer it opens. */
@RunWith(RobolectricTestRunner::class)
class RecordDetailTest {
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Every optional field gets a distinct value so each one can be found by its own text. The
     * attachment name is listed here, but its bytes are only stored in openRecord.
     */
    private val seeded = record("r1", "2024-03-10", odometer = 12_345).copy(
        performer = "Joe's Garage", cost = 89.5, currency = "EUR", notes = "Synthetic 5W-30",
        attachments = listOf("photo.png"), workItems = listOf(WorkItem("oil-change", "Oil Change", mapOf("Brand" to "Mobil"))),
    )

    /**
     * The order matters: vault, then seeding through the repositories, then the activity. Starting
     * the compose rule earlier would launch the app before its data exists.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(SeedRule(vault, seeded)).around(compose)

    @Before
    fun openRecord() {
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(ByteArray(64)) }
        // The repository stores the cache file under the record. runBlocking makes that finish
        // before the UI is opened.
        runBlocking { app.recordRepository.addAttachment(VEHICLE_ID, "r1", Uri.fromFile(photo), "photo.png") }
        compose.openVehicle()
        compose.onNodeWithTag(TestTags.recordItem("r1")).performClick()
        compose.waitForTag(TestTags.RECORD_DETAIL_ODOMETER_TEXT)
    }

    @Test
    fun showsSavedFieldsAndDeletingClosesIt() {
        // 12_345 is expected to be shown with a comma thousands separator and a km unit.
        compose.onNodeWithTag(TestTags.RECORD_DETAIL_ODOMETER_TEXT).assertTextEquals("12,345 km")
        compose.onNodeWithTag(TestTags.RECORD_DETAIL_CATEGORY_TEXT).assertTextEquals(text(R.string.category_oil_change))
        // The cost 89.5 shows with two decimals and its currency code, the date 2024-03-10 as "Mar
        // 10, 2024", and the work item's option map entry as "Name: value".
        listOf(
            "89.50 EUR", "Mar 10, 2024", text(R.string.record_performer_label, "Joe's Garage"),
            "Synthetic 5W-30", "Oil Change", "Brand: Mobil",
        ).forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithTag(TestTags.DELETE_BUTTON).performClick()
        compose.onNodeWithTag(TestTags.CONFIRM_DELETE_BUTTON).performClick()
        compose.waitForText(text(R.string.record_empty))
        // Deletion must remove both the record's JSON file and its folder of attachments.
        assertFalse(File(vault.recordsDir(), "r1.json").exists())
        assertFalse(File(vault.recordsDir(), "r1").exists())
    }

    @Test
    fun imageOpensInViewerAndDoubleTapZoomsToTwiceAtTapPointAndBack() {
        compose.onNodeWithTag(TestTags.recordDetailAttachmentThumbnail("photo.png")).performScrollTo().performClick()
        compose.waitForTag(TestTags.IMAGE_VIEWER_IMAGE)
        val image = compose.onNodeWithTag(TestTags.IMAGE_VIEWER_IMAGE)
        val node = image.fetchSemanticsNode()
        // Where a point of the image lands on screen, after its graphics layer's zoom and pan.
        fun onScreen(p: Offset) = node.layoutInfo.coordinates.localToRoot(p)
        // The horizontal distance on screen between the image's top-left and top-right corners,
        // divided by the unscaled width, gives the zoom: a 400 px wide image spanning 800 px reads
        // as 2.
        fun scale() = (onScreen(Offset(node.size.width.toFloat(), 0f)).x - onScreen(Offset.Zero).x) / node.size.width
        // The tap point is a quarter across and a third down, off centre, so zooming about the
        // centre instead of the tap point would move it and fail the position checks.
        val tap = Offset(node.size.width / 4f, node.size.height / 3f)
        val tapOnScreen = onScreen(tap)

        image.performTouchInput { doubleClick(tap) }
        compose.waitForIdle()
        // After the first double tap the zoom is 2 (within 0.01), and the tapped point stays under
        // the finger within 1 px on each axis.
        assertEquals(2f, scale(), 0.01f)
        assertEquals(tapOnScreen.x, onScreen(tap).x, 1f)
        assertEquals(tapOnScreen.y, onScreen(tap).y, 1f)

        image.performTouchInput { doubleClick(center) }
        compose.waitForIdle()
        assertEquals(1f, scale(), 0.01f)
        // The second double tap returns to 1x, and the point must land back exactly where it
        // started, with no tolerance.
        assertEquals(tapOnScreen, onScreen(tap))
    }
}
