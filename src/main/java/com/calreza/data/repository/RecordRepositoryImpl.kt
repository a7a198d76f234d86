/*
 * Repository for one vehicle's service records, backed by VaultStorage: writes, deletes and
 * attachment calls go to storage, and the observe methods produce flows that re-read storage when
 * signalled. Two kinds of signal drive the re-reads: globalTrigger, which refresh fires, and
 * per-vehicle triggers, which saveRecord and deleteRecord fire after storage succeeds. Because the
 * observe flows use flatMapLatest on globalTrigger, a refresh cancels any read in progress and
 * starts the observation again. loadAll builds the sorted list of records with category labels.
 */
package com.calreza.data.repository

import android.net.Uri
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import com.calreza.data.model.AttachmentMeta
import com.calreza.data.model.ServiceRecord
import com.calreza.data.storage.VaultStorage
import com.calreza.domain.model.RecordWithCategory
import com.calreza.util.VaultPathHelper

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

private const val TAG = "RecordRepository"

/**
 * Storage-backed [RecordRepository]. Records come from [VaultStorage].
 */
class RecordRepositoryImpl(
    internal val storage: VaultStorage,
    private val categoryRepository: CategoryRepository,
    private val vehicleRepository: VehicleRepository
) : RecordRepository {

    /**
     * Created lazily by triggerFor, so saveRecord and deleteRecord signal a vehicle only once some
     * observer has collected its trigger; with replay 1, a later collector still receives the last
     * signal.
     */
    private val triggers = ConcurrentHashMap<String, MutableSharedFlow<Unit>>()
    /**
     * The initial tryEmit fills the replay slot, so each observe flow starts loading as soon as it
     * is collected instead of waiting for the first refresh.
     */
    private val globalTrigger = MutableSharedFlow<Unit>(replay = 1).apply { tryEmit(Unit) }

    // Emits once immediately, then on every change signalled for the vehicle.
    internal fun triggerFor(vehicleId: String): Flow<Unit> = flow {
        emit(Unit)
        val trig = triggers.getOrPut(vehicleId) { MutableSharedFlow(replay = 1) }
        trig.collect(this)
    }

    /**
     * flowOn moves the storage reads onto the IO dispatcher, so collectors on the main thread do
     * not block.
     */
    override fun observeRecords(vehicleId: String): Flow<List<RecordWithCategory>> = globalTrigger.flatMapLatest {
        flow { emitRecordListUpdates(this, vehicleId) }
    }
        .flowOn(Dispatchers.IO)

    // Emits success(null) once the record is gone, so the detail screen can close.
    override fun observeRecord(vehicleId: String, recordId: String): Flow<Result<ServiceRecord?>> = globalTrigger.flatMapLatest {
        flow { emitRecordUpdates(this, vehicleId, recordId) }
    }
        .flowOn(Dispatchers.IO)

    /**
     * A read failure becomes null, which callers cannot tell apart from a missing record.
     */
    override suspend fun getRecord(vehicleId: String, recordId: String): ServiceRecord? = storage.readRecord(vehicleId, recordId).getOrNull()

    override suspend fun saveRecord(record: ServiceRecord) {
        // getOrThrow throws if the write fails, so observers are signalled and vehicles refreshed
        // only after the record is stored.
        storage.writeRecord(record).getOrThrow()
        triggers[record.vehicleId]?.emit(Unit)
        vehicleRepository.refresh()
    }

    // A failure comes back as the Result, so callers handle it with onFailure or getOrThrow.
    override suspend fun deleteRecord(vehicleId: String, recordId: String): Result<Unit> = runCatching {
        storage.deleteRecord(vehicleId, recordId).getOrThrow()
        triggers[vehicleId]?.emit(Unit)
        vehicleRepository.refresh()
    }

    override suspend fun refresh() {
        globalTrigger.emit(Unit)
    }

    override suspend fun addAttachment(
        vehicleId: String,
        recordId: String,
        sourceUri: Uri,
        filename: String
    ) {
        storage.copyAttachmentIntoVault(vehicleId, recordId, sourceUri, filename)
            .getOrThrow()
    }

    override suspend fun deleteAttachment(vehicleId: String, recordId: String, filename: String) {
        storage.deleteAttachment(vehicleId, recordId, filename)
            .getOrThrow()
    }

    override fun resolveAttachmentDocumentFile(
        vehicleId: String,
        recordId: String,
        filename: String
    ): DocumentFile? = storage.resolveAttachmentDocumentFile(vehicleId, recordId, filename)

    override suspend fun resolveAttachments(
        vehicleId: String,
        recordId: String,
        filenames: List<String>
    ): List<AttachmentMeta> {
        // Returns one entry per filename, in order. The uri is null when storage cannot resolve
        // the file, and the image flag comes only from the filename.
        return filenames.map { filename ->
            val docFile = storage.resolveAttachmentDocumentFile(vehicleId, recordId, filename)
            AttachmentMeta(
                filename,
                recordId,
                vehicleId,
                docFile?.uri,
                VaultPathHelper.isImageFilename(filename)
            )
        }
    }

    internal suspend fun loadAll(vehicleId: String): List<RecordWithCategory> {
        val result = storage.listRecordIds(vehicleId)
        // onFailure is inline, so this return exits loadAll itself: a listing failure is logged
        // and gives an empty list.
        result.onFailure { e ->
            Log.e(TAG, "Failed to list records for $vehicleId", e)
            return emptyList()
        }
        val ids = result.getOrThrow()
        return ids.map { id ->
            val dto = storage.readRecord(vehicleId, id)
            // A record that cannot be read stays in the list as an isError placeholder. Its date
            // is empty, so the newest-first sort puts it after every record that has a date.
            if (dto.isFailure) {
                Log.w(TAG, "Malformed record $vehicleId/$id", dto.exceptionOrNull())
                // Surface as a placeholder item with categoryLabel empty
                RecordWithCategory(
                    record = ServiceRecord(
                        id = id, vehicleId = vehicleId, category = "", date = "",
                        createdAt = "", updatedAt = ""
                    ),
                    categoryLabel = "",
                    isError = true,
                    rawError = dto.exceptionOrNull()?.message
                )
            } else {
                val record = dto.getOrThrow()
                // If the label lookup fails for any reason, the raw category value is shown as the
                // label.
                val categoryName = try {
                    categoryRepository.getCategoryLabel(record.category)
                } catch (e: Throwable) {
                    record.category
                }
                RecordWithCategory(record = record, categoryLabel = categoryName)
            }
        }.sortedWith(NewestRecordFirstComparator())
    }
}
