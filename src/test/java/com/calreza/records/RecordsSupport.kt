/*
 * Shared fixtures for the record tests: the seeded vehicle's id and nickname, a JUnit rule that
 * writes data through the app's repositories, a factory for minimal records, helpers for vault
 * paths and record files, and navigation to the vehicle. SeedRule must sit inside VaultRule and
 * outside the compose rule, so the vault folder exists and the data is written before MainActivity
 * starts.
 */
package com.calreza.records

import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.calreza.VaultRule
import com.calreza.app
import com.calreza.data.model.ServiceRecord
import com.calreza.data.model.Vehicle
import com.calreza.ui.TestTags
import com.calreza.waitForTag
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.rules.ExternalResource
import java.io.File

const val VEHICLE_ID = "civic"
const val NICKNAME = "Daily driver"

/** Writes a vehicle and [records] through the app's repositories before MainActivity starts. */
class SeedRule(private val vault: VaultRule, private vararg val records: ServiceRecord) : ExternalResource() {
    /**
     * The vault URI is set first so that the repositories write into the test's vault folder.
     * runBlocking finishes every write before the next rule runs.
     */
    override fun before() = runBlocking {
        app.vaultStorage.setVaultUri(Uri.fromFile(vault.dir))
        app.vehicleRepository.saveVehicle(
            Vehicle(VEHICLE_ID, NICKNAME, "Honda", "Civic", 2018, createdAt = "2024-01-01T00:00:00Z"),
        )
        records.forEach { app.recordRepository.saveRecord(it) }
    }
}

/**
 * Every record made here has the same category, performer and timestamps, and tests vary it with
 * copy().
 */
fun record(id: String, date: String, odometer: Int = 12_000) = ServiceRecord(
    id = id, vehicleId = VEHICLE_ID, date = date, odometer = odometer, category = "oil-change",
    performer = "performer_diy", createdAt = "2024-01-01T00:00:00Z", updatedAt = "2024-01-01T00:00:00Z",
)

fun VaultRule.recordsDir() = File(dir, "vehicles/$VEHICLE_ID/records")

/**
 * Only .json files are returned, not the per-record attachment folders. When the folder is
 * missing, listFiles gives null, which becomes an empty list.
 */
fun VaultRule.recordFiles(): List<File> = recordsDir().listFiles { f -> f.name.endsWith(".json") }.orEmpty().toList()

/**
 * ignoreUnknownKeys lets a file with extra fields still decode.
 */
fun readRecord(file: File): ServiceRecord =
    Json { ignoreUnknownKeys = true }.decodeFromString(ServiceRecord.serializer(), file.readText())

/** From the vehicle list, opens the seeded vehicle's detail (the first start in a JVM can take long). */
fun AndroidComposeTestRule<*, *>.openVehicle() {
    // onAllNodes is polled so that the item's absence only keeps waiting instead of failing the
    // lookup.
    waitUntil(20_000) { onAllNodes(hasTestTag(TestTags.vehicleItem(VEHICLE_ID))).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(TestTags.vehicleItem(VEHICLE_ID)).performClick()
    waitForTag(TestTags.ADD_RECORD_FAB)
}
