package com.calreza.data.storage

import android.net.Uri
import androidx.annotation.VisibleForTesting
import androidx.documentfile.provider.DocumentFile
import com.calreza.data.model.CategoriesFile
import com.calreza.data.model.ServiceRecord
import com.calreza.data.model.Vehicle

interface VaultStorage {
    fun isConfigured(): Boolean

    // Vehicles
    suspend fun listVehicleIds(): Result<List<String>>
    suspend fun readVehicle(vehicleId: String): Result<Vehicle>
    suspend fun writeVehicle(vehicle: Vehicle): Result<Unit>
    suspend fun deleteVehicle(vehicleId: String): Result<Unit>

    // Records
    suspend fun listRecordIds(vehicleId: String): Result<List<String>>
    suspend fun readRecord(vehicleId: String, recordId: String): Result<ServiceRecord>
    suspend fun writeRecord(record: ServiceRecord): Result<Unit>
    suspend fun deleteRecord(vehicleId: String, recordId: String): Result<Unit>

    // Attachments
    suspend fun copyAttachmentIntoVault(vehicleId: String, recordId: String, sourceUri: Uri, filename: String): Result<Unit>
    suspend fun deleteAttachment(vehicleId: String, recordId: String, filename: String): Result<Unit>

    // Returns the attachment's DocumentFile, or null if it does not exist.
    fun resolveAttachmentDocumentFile(vehicleId: String, recordId: String, filename: String): DocumentFile?

    // Categories
    suspend fun readCategories(): Result<CategoriesFile>
    suspend fun writeCategories(categories: CategoriesFile): Result<Unit>

    // Vault location
    fun setVaultUri(uri: Uri?)
    fun getVaultUri(): Uri?

    /** Migrate the vault to [newRootUri]. */
    suspend fun moveVaultTo(newRootUri: Uri): Result<Unit>

    // Returns true if the destination folder has no entries (or cannot be listed).
    suspend fun isDestinationEmpty(uri: Uri): Boolean

    // Returns true if the given URI looks like an existing vault (categories.json or vehicles/ dir)
    suspend fun isVaultFolder(uri: Uri): Boolean

    // Resets the vault state; exposed for tests.
    @VisibleForTesting
    suspend fun clearVault()

}
