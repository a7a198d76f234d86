package com.calreza.data

import android.net.Uri
import android.os.Looper
import com.calreza.R
import com.calreza.VaultRule
import com.calreza.app
import com.calreza.data.model.Category
import com.calreza.data.model.ServiceRecord
import com.calreza.data.model.Vehicle
import com.calreza.data.preferences.DebugBillingOverrideMode
import com.calreza.data.storage.VaultStorageTestHooks
import com.calreza.text
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Storage: vehicles, records and categories kept as JSON in a file:// vault, through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
class VaultRepositoriesTest {
    @get:Rule
    val vault = VaultRule(configure = false)

    private val car = Vehicle(id = "v1", nickname = "Civic", make = "Honda", createdAt = "2024-01-01T00:00:00Z")
    private val oilChange = ServiceRecord(
        id = "r1", vehicleId = "v1", date = "2024-05-01", odometer = 42_000, category = "oil-change",
        cost = 59.9, currency = "EUR", createdAt = "2024-05-01T10:00:00Z", updatedAt = "2024-05-01T10:00:00Z",
    )

    @After
    fun clearHooks() {
        VaultStorageTestHooks.failNextJsonWriteAfterTempWrite = false
    }

    /**
     * Opens the vault and waits until the app's pass over staged files has listed the folder (it
     * settles a staged marker), so that pass never meets the test's own writes.
     */
    private fun openVault() {
        val marker = file("marker.json.tmp").apply { writeText("{") }
        app.applyVaultUri(Uri.fromFile(vault.dir).toString())
        eventually("vault opened") { !marker.exists() }
    }

    private fun file(path: String) = File(vault.dir, path)

    /** Runs the main looper (the app's scope) until [check] holds. */
    private fun eventually(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun recordSavedAndReadBackKeepsTheVehicleSummaryInStep() = runBlocking {
        openVault()
        app.vehicleRepository.saveVehicle(car)
        app.recordRepository.saveRecord(oilChange)

        assertTrue(file("vehicles/v1/vehicle.json").isFile)
        assertTrue(file("vehicles/v1/records/r1.json").isFile)
        val row = app.recordRepository.observeRecords("v1").first().single()
        assertEquals(oilChange, row.record)
        assertEquals(text(R.string.category_oil_change), row.categoryLabel)

        // Editing the vehicle from its form (no summary fields) keeps the summary the records gave it.
        app.vehicleRepository.saveVehicle(car.copy(nickname = "Daily"))
        val listed = app.vehicleRepository.observeVehicles().first().single()
        assertEquals("Daily", listed.vehicle.nickname)
        assertEquals("2024-05-01", listed.lastServiceDate)
        assertEquals(1, listed.recordCount)

        app.recordRepository.deleteRecord("v1", "r1").getOrThrow()
        val after = app.vehicleRepository.getVehicle("v1")!!
        assertNull(after.lastServiceDate)
        assertEquals(0, after.recordCount)
    }

    @Test
    fun unreadableRecordIsAnErrorRowBesideTheReadableOnes() = runBlocking {
        openVault()
        app.vehicleRepository.saveVehicle(car)
        app.recordRepository.saveRecord(oilChange)
        file("vehicles/v1/records/broken.json").writeText("{ \"id\": ")

        val rows = app.recordRepository.observeRecords("v1").first()
        assertEquals(listOf("r1" to false, "broken" to true), rows.map { it.record.id to it.isError })
    }

    @Test
    fun interruptedWritesLeaveNoHalfWrittenFiles() = runBlocking {
        // A write that fails after staging keeps the old file and leaves no .tmp behind.
        openVault()
        app.vehicleRepository.saveVehicle(car)
        VaultStorageTestHooks.failNextJsonWriteAfterTempWrite = true
        assertTrue(runCatching { app.vehicleRepository.saveVehicle(car.copy(nickname = "Lost")) }.isFailure)
        assertEquals("Civic", app.vehicleRepository.getVehicle("v1")!!.nickname)
        assertFalse(file("vehicles/v1/vehicle.json.tmp").exists())

        // Staged files left by a write cut short are settled when the vault is opened: a complete one
        // with no file beside it takes its place, one beside an existing file or a broken one goes.
        app.recordRepository.saveRecord(oilChange)
        val record = file("vehicles/v1/records/r1.json").readText()
        file("vehicles/v1/vehicle.json").renameTo(file("vehicles/v1/vehicle.json.tmp"))
        file("vehicles/v1/records/r1.json.tmp").writeText(record.replace("42000", "43000"))
        file("vehicles/v2").mkdirs()
        file("vehicles/v2/vehicle.json.tmp").writeText("{ \"id\": \"v2\", ")
        file("vehicles/v1/records/r1").mkdirs()
        file("vehicles/v1/records/r1/scan.tmp").writeText("a user's attachment")
        openVault()

        eventually("staged files settled") { vault.dir.walk().none { it.name.endsWith(".json.tmp") } }
        assertEquals("Civic", app.vehicleRepository.getVehicle("v1")!!.nickname)
        assertEquals(42_000, app.recordRepository.getRecord("v1", "r1")!!.odometer)
        assertFalse(file("vehicles/v2/vehicle.json").exists())
        // An attachment named .tmp is no staged write and stays (a write waits for that pass to end).
        app.vehicleRepository.saveVehicle(car)
        assertTrue(file("vehicles/v1/records/r1/scan.tmp").exists())
    }

    @Test
    fun unreadableCategoriesFileIsKeptWhenACategoryIsAdded() = runBlocking {
        openVault()
        val damaged = """{"custom":[{"id":"c1","label":"Track days","createdAt":"2024-01-01"}"""
        file("categories.json").writeText(damaged)
        assertTrue(runCatching { app.categoryRepository.addCustomCategory("Detailing") }.isFailure)
        assertEquals(damaged, file("categories.json").readText())
    }

    @Test
    fun categoriesFileWithNoCustomCategoriesStillMarksAVault() = runBlocking {
        openVault()
        app.categoryRepository.addCustomCategory("Detailing")
        val custom = app.categoryRepository.observeCategories().first().filterIsInstance<Category.Custom>().single()
        app.categoryRepository.deleteCustomCategory(custom.id)

        // A folder holding just that categories.json is recognised; a folder of other files is not.
        val copy = Files.createTempDirectory("copy").toFile()
        try {
            file("categories.json").copyTo(File(copy, "categories.json"))
            assertTrue(app.vaultStorage.isVaultFolder(Uri.fromFile(copy)))
            File(copy, "categories.json").renameTo(File(copy, "notes.txt"))
            assertFalse(app.vaultStorage.isVaultFolder(Uri.fromFile(copy)))
        } finally {
            copy.deleteRecursively()
        }
    }

    @Test
    fun secondVehicleMakesTheFreeAppReadOnlyAndPremiumLiftsIt() = runBlocking {
        openVault()
        app.vehicleRepository.saveVehicle(car)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(app.appGate.isReadOnly.value)

        app.vehicleRepository.saveVehicle(car.copy(id = "v2", nickname = "Van"))
        eventually("read-only at the second vehicle") { app.appGate.isReadOnly.value }

        app.debugBillingOverride!!.setMode(DebugBillingOverrideMode.FORCE_PREMIUM)
        eventually("premium lifts read-only") { !app.appGate.isReadOnly.value }
    }
}
