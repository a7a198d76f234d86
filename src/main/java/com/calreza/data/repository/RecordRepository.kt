/*
 * Declares the contract for a vehicle's service records: observing lists paired with their
 * category, reading, saving and deleting single records, and managing attachments addressed by
 * vehicle, record and filename.
 */
package com.calreza.data.repository

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.calreza.data.model.AttachmentMeta
import com.calreza.data.model.ServiceRecord
import com.calreza.domain.model.RecordWithCategory
import kotlinx.coroutines.flow.Flow

interface RecordRepository {
    fun observeRecords(vehicleId: String): Flow<List<RecordWithCategory>>
    /**
     * Each emission wraps the record in a Result, and a success may hold null.
     */
    fun observeRecord(vehicleId: String, recordId: String): Flow<Result<ServiceRecord?>>
    suspend fun getRecord(vehicleId: String, recordId: String): ServiceRecord?
    suspend fun saveRecord(record: ServiceRecord)
    suspend fun deleteRecord(vehicleId: String, recordId: String): Result<Unit>
    suspend fun addAttachment(vehicleId: String, recordId: String, sourceUri: Uri, filename: String)
    suspend fun deleteAttachment(vehicleId: String, recordId: String, filename: String)
    /**
     * Unlike the other attachment calls, this one is not suspending and may return null.
     */
    fun resolveAttachmentDocumentFile(vehicleId: String, recordId: String, filename: String): DocumentFile?
    suspend fun resolveAttachments(vehicleId: String, recordId: String, filenames: List<String>): List<AttachmentMeta>
    suspend fun refresh()
}
