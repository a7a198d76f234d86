/*
 * Stores a vault of vehicles, their service records, record attachments and a categories file
 * under a root given by URI, which is either a "file" path or a Storage Access Framework tree. The
 * nested VaultNode type hides the difference between java.io.File and DocumentFile, so the path
 * helpers and the public operations work on one layout: vehicles/<id>/vehicle.json,
 * vehicles/<id>/records/<recordId>.json, vehicles/<id>/records/<recordId>/<attachment>, and
 * categories.json at the root. Setting the root launches a background scan that promotes or
 * discards leftover ".json.tmp" files, and JSON writes wait for that scan before staging their
 * own. Most public suspend operations run on the IO dispatcher and return failures as Result
 * values. Debug builds use a hooks class, found by reflection, to record destinations and force
 * failures.
 */
package com.calreza.data.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.calreza.BuildConfig
import com.calreza.data.model.CategoriesFile
import com.calreza.data.model.ServiceRecord
import com.calreza.data.model.Vehicle
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Only the root URI is held; every lookup rebuilds nodes from it, so no node survives a change of
 * root.
 */
class VaultStorageImpl(internal val context: Context) : VaultStorage {
    /**
     * Null means unconfigured: getVaultRoot then returns null, so reads return empty or not-found
     * results and writes fail.
     */
    private var vaultUri: Uri? = null
    /**
     * SupervisorJob keeps one failed recovery from cancelling the scope, so later calls to
     * setVaultUri can still launch scans.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The running recovery of staged writes; writes wait for it so it never takes their .tmp file.
    @Volatile private var recovery: Job? = null

    override fun isConfigured(): Boolean = vaultUri != null

    override fun setVaultUri(uri: Uri?) {
        this.vaultUri = uri
        // A null URI or an unresolvable tree leaves recovery null, so writes do not wait. An
        // earlier job is replaced, not cancelled.
        recovery = getVaultRoot()?.let { root -> recoveryScope.launch { recoverStagedWrites(root) } }
    }

    override fun getVaultUri(): Uri? = vaultUri

    /**
     * Wraps a file or a SAF document so callers can walk either kind of vault with the same calls.
     */
    internal sealed class VaultNode {
        abstract val name: String?
        abstract val isDirectory: Boolean

        /**
         * The Local branch checks existence so that a missing child gives null, as
         * DocumentFile.findFile does.
         */
        fun findFile(name: String): VaultNode? = when (this) {
            is Local -> File(file, name).takeIf { it.exists() }?.let { Local(it) }
            is Remote -> doc.findFile(name)?.let { Remote(it) }
        }

        /**
         * Local returns null when the name is taken by a regular file or mkdirs fails. Remote
         * returns any existing child of that name, even one that is not a directory.
         */
        fun findOrCreateDir(name: String): VaultNode? = when (this) {
            is Local -> {
                val d = File(file, name)
                if (!d.exists()) d.mkdirs()
                if (d.isDirectory) Local(d) else null
            }
            is Remote -> doc.findFile(name)?.let { Remote(it) } ?: doc.createDirectory(name)?.let { Remote(it) }
        }

        /**
         * Local creates nothing; the file appears only when an output stream is opened on it.
         * Remote creates an empty document with the given MIME type.
         */
        fun findOrCreateFile(name: String, mime: String): VaultNode? = when (this) {
            is Local -> Local(File(file, name))
            is Remote -> doc.findFile(name)?.let { Remote(it) } ?: doc.createFile(mime, name)?.let { Remote(it) }
        }

        /**
         * A null from listFiles, as for a non-directory or an I/O error, becomes an empty list.
         */
        fun listNodes(): List<VaultNode> = when (this) {
            is Local -> file.listFiles()?.map { Local(it) } ?: emptyList()
            is Remote -> doc.listFiles().map { Remote(it) }
        }

        /**
         * Local removes the whole subtree. Neither branch reports whether deletion succeeded.
         */
        fun delete() {
            when (this) {
                is Local -> file.deleteRecursively()
                is Remote -> doc.delete()
            }
        }

        // Whether a sibling with the given name exists next to this node.
        fun activeExists(activeName: String): Boolean = when (this) {
            is Local -> File(file.parentFile, activeName).exists()
            is Remote -> doc.parentFile?.findFile(activeName) != null
        }

        /**
         * Renames within the same parent. Recovery ignores the returned result.
         */
        fun promoteTo(activeName: String): Boolean = when (this) {
            is Local -> file.renameTo(File(file.parentFile, activeName))
            is Remote -> doc.renameTo(activeName)
        }

        data class Local(val file: File) : VaultNode() {
            override val name: String? get() = file.name
            override val isDirectory: Boolean get() = file.isDirectory
        }

        data class Remote(val doc: DocumentFile) : VaultNode() {
            override val name: String? get() = doc.name
            override val isDirectory: Boolean get() = doc.isDirectory
        }
    }

    /**
     * "file" URIs map straight to a path; any other scheme is treated as a document tree URI.
     */
    private fun getVaultRoot(): VaultNode? {
        val uri = vaultUri ?: return null
        return if (uri.scheme == "file") VaultNode.Local(File(uri.path!!))
        else DocumentFile.fromTreeUri(context, uri)?.let { VaultNode.Remote(it) }
    }

    /**
     * Any lookup, including a read or a listing, creates "vehicles" if it is missing.
     */
    private fun getVehiclesDir(): VaultNode? = getVaultRoot()?.findOrCreateDir("vehicles")
    /**
     * Does not create anything, so an unknown vehicle id gives null.
     */
    private fun getVehicleDir(id: String): VaultNode? = getVehiclesDir()?.findFile(id)
    /**
     * "records" is created on demand, but only inside a vehicle folder that already exists.
     */
    private fun getRecordsDir(vId: String): VaultNode? = getVehicleDir(vId)?.findOrCreateDir("records")
    private fun getRecordFile(vId: String, rId: String): VaultNode? = getRecordsDir(vId)?.findFile("$rId.json")
    /**
     * The attachment folder is named by the record id alone and sits beside <recordId>.json.
     */
    private fun getAttachmentDir(vId: String, rId: String): VaultNode? = getRecordsDir(vId)?.findFile(rId)

    private fun openInputStream(node: VaultNode): InputStream? = when (node) {
        is VaultNode.Local -> FileInputStream(node.file)
        is VaultNode.Remote -> context.contentResolver.openInputStream(node.doc.uri)
    }

    /**
     * Both branches truncate. Local also creates missing parent folders; "rwt" opens the document
     * for read-write with truncation.
     */
    private fun openOutputStream(node: VaultNode): OutputStream? = when (node) {
        is VaultNode.Local -> { node.file.parentFile?.mkdirs(); FileOutputStream(node.file) }
        is VaultNode.Remote -> context.contentResolver.openOutputStream(node.doc.uri, "rwt")
    }

    /**
     * A null stream becomes an IllegalStateException, which the callers' runCatching turns into a
     * failed Result.
     */
    internal fun readText(node: VaultNode): String = openInputStream(node)?.use { it.bufferedReader().readText() }
        ?: throw IllegalStateException("Cannot read node")

    /**
     * Waits until recovery ends; if recovery is null or already done, the join returns at once.
     */
    private suspend fun writeText(node: VaultNode, text: String) {
        recovery?.join()
        when (node) {
            is VaultNode.Local -> writeLocalTextAtomically(node.file, text, MaybeInjectJsonWriteFailure(this))
            is VaultNode.Remote -> writeRemoteTextStaged(node, text)
        }
    }

    // Writes to a sibling ".tmp" file, verifies it, then replaces the original with it.
    private fun writeRemoteTextStaged(node: VaultNode.Remote, text: String) {
        val parent = node.doc.parentFile ?: throw IllegalStateException("Cannot resolve SAF parent")
        val name = node.doc.name ?: throw IllegalStateException("Cannot resolve SAF filename")
        // A stale temp from an earlier attempt is removed so the new one can be created under the
        // same name.
        parent.findFile("$name.tmp")?.delete()
        // A generic type keeps providers from appending an extension to the ".tmp" name.
        val tmp = parent.createFile("application/octet-stream", "$name.tmp") ?: throw IllegalStateException("Cannot create staged $name")
        val expected = text.toByteArray(Charsets.UTF_8)
        // "rwt" truncates, and flush runs before close so the read-back sees every byte.
        context.contentResolver.openOutputStream(tmp.uri, "rwt")?.use { output -> output.write(expected); output.flush() } ?: throw IllegalStateException("Cannot write staged $name")
        // The debug hook throws after the temp is written, leaving the original untouched and the
        // temp in place.
        maybeInjectJsonWriteFailure()
        // Reads the staged bytes back so the original is only removed once the copy is known to
        // match.
        val actual = context.contentResolver.openInputStream(tmp.uri)?.use { it.readBytes() } ?: throw IllegalStateException("Cannot verify staged $name")
        // For example, a 120-byte payload must read back as exactly 120 bytes with an equal
        // crc32(); otherwise the original is kept.
        if (!(actual.size == expected.size && actual.crc32() == expected.crc32())) throw IllegalStateException("Staged $name verification failed")
        // The original goes first so the temp can take its name; if that delete fails, the temp is
        // dropped and the original stands.
        if (!node.doc.delete()) { tmp.delete(); throw IllegalStateException("Cannot replace $name") }
        // If this rename fails, only "<name>.tmp" holds the data; with no active file beside it,
        // the next recovery promotes it when it parses.
        if (!tmp.renameTo(name)) throw IllegalStateException("Cannot promote staged $name")
    }

    /**
     * Walks the whole tree depth-first, looking only at file names ending in ".json.tmp".
     */
    private fun recoverStagedWrites(root: VaultNode) {
        // A temp counts as recoverable only if its full text parses as JSON.
        fun VaultNode.isRecoverableJsonTemp(): Boolean =
            name?.endsWith(".json.tmp") == true && runCatching { json.parseToJsonElement(readText(this)) }.isSuccess

        // "vehicle.json.tmp" next to an existing "vehicle.json" is deleted. If no active file
        // exists, a temp that parses is renamed to "vehicle.json" and one that does not is
        // deleted.
        fun VaultNode.promoteOrDiscardStagedTemp(activeName: String) {
            if (activeExists(activeName)) delete()
            else if (isRecoverableJsonTemp()) promoteTo(activeName)
            else delete()
        }

        root.listNodes().forEach { child ->
            val childName = child.name
            if (child.isDirectory) recoverStagedWrites(child)
            else if (childName != null && childName.endsWith(".json.tmp")) child.promoteOrDiscardStagedTemp(childName.removeSuffix(".tmp"))
        }
    }

    /**
     * Only directory names are returned; stray files under "vehicles" are skipped.
     */
    override suspend fun listVehicleIds(): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            getVehiclesDir()?.listNodes()?.filter { it.isDirectory }?.mapNotNull { it.name } ?: emptyList()
        }
    }
    /**
     * The raw JSON object passes through MigrationHelper.migrateVehicle before decoding.
     */
    override suspend fun readVehicle(vehicleId: String): Result<Vehicle> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = getVehicleDir(vehicleId) ?: throw IllegalStateException("Vehicle dir not found: $vehicleId")
            val f = dir.findFile("vehicle.json") ?: throw IllegalStateException("vehicle.json not found: $vehicleId")
            json.decodeFromJsonElement<Vehicle>(
                MigrationHelper.migrateVehicle(json.parseToJsonElement(readText(f)).jsonObject)
            )
        }
    }
    /**
     * The vehicle folder is named by vehicle.id and created if missing.
     */
    override suspend fun writeVehicle(vehicle: Vehicle): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = getVehiclesDir()?.findOrCreateDir(vehicle.id) ?: throw IllegalStateException("Cannot create vehicle dir")
            val f = dir.findOrCreateFile("vehicle.json", "application/json") ?: throw IllegalStateException("Cannot create vehicle.json")
            writeText(f, json.encodeToString(Vehicle.serializer(), vehicle))
        }
    }
    /**
     * A vehicle folder that does not exist counts as success.
     */
    override suspend fun deleteVehicle(vehicleId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { getVehicleDir(vehicleId)?.delete() ?: Unit }
    }
    override suspend fun listRecordIds(vehicleId: String): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            // "abc.json" gives "abc". Attachment folders and "abc.json.tmp" fail the suffix test
            // and are skipped.
            getRecordsDir(vehicleId)?.listNodes()?.filter { it.name?.endsWith(".json") == true }?.mapNotNull { it.name?.removeSuffix(".json") } ?: emptyList()
        }
    }
    override suspend fun readRecord(vehicleId: String, recordId: String): Result<ServiceRecord> = withContext(Dispatchers.IO) {
        runCatching {
            val f = getRecordFile(vehicleId, recordId) ?: throw IllegalStateException("Record file not found")
            json.decodeFromJsonElement<ServiceRecord>(
                MigrationHelper.migrateRecord(json.parseToJsonElement(readText(f)).jsonObject)
            )
        }
    }
    /**
     * Needs an existing vehicle folder for the records directory, then refreshes that vehicle's
     * summary fields.
     */
    override suspend fun writeRecord(record: ServiceRecord): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = getRecordsDir(record.vehicleId) ?: throw IllegalStateException("Cannot create records dir")
            val f = dir.findOrCreateFile("${record.id}.json", "application/json") ?: throw IllegalStateException("Cannot create record file")
            writeText(f, json.encodeToString(ServiceRecord.serializer(), record))
            updateVehicleMeta(record.vehicleId)
        }
    }
    override suspend fun deleteRecord(vehicleId: String, recordId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Both the record file and its attachment folder are optional; whatever exists is removed
        // before the summary is refreshed.
        runCatching { getRecordFile(vehicleId, recordId)?.delete(); getAttachmentDir(vehicleId, recordId)?.delete(); updateVehicleMeta(vehicleId) }
    }
    /**
     * Returns silently if the vehicle cannot be read, and ignores the Result of the final
     * writeVehicle.
     */
    private suspend fun updateVehicleMeta(vId: String) {
        val v = readVehicle(vId).getOrNull() ?: return
        // Compute lastServiceDate and recordCount by scanning records
        val recordIds = listRecordIds(vId).getOrElse { emptyList() }
        // With three record ids of which two can be read, recordCount is 3 and lastServiceDate is
        // the larger of the two readable dates.
        val dates = recordIds.mapNotNull { readRecord(vId, it).getOrNull()?.date }
        writeVehicle(v.copy(lastServiceDate = dates.maxOrNull(), recordCount = recordIds.size))
    }
    /**
     * Creates the attachment folder on demand and overwrites any file already holding that name.
     */
    override suspend fun copyAttachmentIntoVault(vehicleId: String, recordId: String, sourceUri: Uri, filename: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val attDir = getRecordsDir(vehicleId)?.findOrCreateDir(recordId) ?: throw IllegalStateException("Cannot create attachment dir")
            val f = attDir.findOrCreateFile(filename, guessMimeType(filename)) ?: throw IllegalStateException("Cannot create attachment file")
            // "file" sources are read from their path; other schemes go through the content
            // resolver.
            val input = (if (sourceUri.scheme == "file") FileInputStream(File(sourceUri.path!!)) else context.contentResolver.openInputStream(sourceUri))
                ?: throw IllegalStateException("Cannot open source")
            input.use { i ->
                val output = openOutputStream(f) ?: throw IllegalStateException("Cannot open output")
                output.use { o -> i.copyTo(o) }
            }
        }
    }
    /**
     * A missing folder or file counts as success.
     */
    override suspend fun deleteAttachment(vehicleId: String, recordId: String, filename: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { getAttachmentDir(vehicleId, recordId)?.findFile(filename)?.delete() ?: Unit }
    }
    /**
     * Not suspend, so the lookup runs on the caller's thread; local files are wrapped with
     * DocumentFile.fromFile.
     */
    override fun resolveAttachmentDocumentFile(vehicleId: String, recordId: String, filename: String): DocumentFile? {
        val file = getAttachmentDir(vehicleId, recordId)?.findFile(filename) ?: return null
        return when (file) {
            is VaultNode.Local -> DocumentFile.fromFile(file.file)
            is VaultNode.Remote -> file.doc
        }
    }
    /**
     * A missing categories.json gives a default CategoriesFile rather than a failure.
     */
    override suspend fun readCategories(): Result<CategoriesFile> = withContext(Dispatchers.IO) {
        runCatching {
            val f = getVaultRoot()?.findFile("categories.json") ?: return@runCatching CategoriesFile()
            json.decodeFromJsonElement<CategoriesFile>(
                MigrationHelper.migrateCategories(json.parseToJsonElement(readText(f)).jsonObject)
            )
        }
    }
    /**
     * Unlike the other writes, this one fails outright when no root is set.
     */
    override suspend fun writeCategories(categories: CategoriesFile): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val root = getVaultRoot() ?: throw IllegalStateException("Vault not configured")
            val f = root.findOrCreateFile("categories.json", "application/json") ?: throw IllegalStateException("Cannot create categories.json")
            writeText(f, json.encodeToString(CategoriesFile.serializer(), categories))
        }
    }
    /**
     * The check object is passed as the block and runs on the IO dispatcher.
     */
    override suspend fun isDestinationEmpty(uri: Uri): Boolean =
        withContext(Dispatchers.IO, CheckDestinationEmpty(uri, this))

    override suspend fun isVaultFolder(uri: Uri): Boolean =
        withContext(Dispatchers.IO, CheckVaultFolder(uri, this))

    /**
     * Order: record the destination, refuse a non-empty one, copy everything, check the copy, then
     * empty the old root.
     */
    override suspend fun moveVaultTo(newRootUri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            maybeCaptureDestinationUri(newRootUri)
            if (!isDestinationEmpty(newRootUri)) throw DestinationNotEmptyException()
            val oldRoot = getVaultRoot() ?: throw IllegalStateException("No source")
            val newRoot = if (newRootUri.scheme == "file") VaultNode.Local(File(newRootUri.path!!)) else DocumentFile.fromTreeUri(context, newRootUri)?.let { VaultNode.Remote(it) } ?: throw IllegalStateException("No destination")
            var copiedFiles = 0
            // Counts files as they are copied; a debug failure aborts the move before the old root
            // is touched.
            copyRecursive(oldRoot, newRoot) { copiedFiles++; maybeInjectMoveFailure(copiedFiles) }
            // The check only confirms that a "vehicles" folder now exists at the destination.
            val copyVerified = if (newRootUri.scheme == "file") File(newRootUri.path!!, "vehicles").exists() else (newRoot as VaultNode.Remote).doc.findFile("vehicles") != null
            // A source with no "vehicles" folder passes even when the destination has none either.
            if (!copyVerified && oldRoot.findFile("vehicles") != null) throw IllegalStateException("Copy failed")
            // Deletes the old root's contents but keeps the root folder; vaultUri is not changed
            // here.
            oldRoot.listNodes().forEach { it.delete() }
        }
    }
    /**
     * Removes everything under the root but leaves the root folder itself.
     */
    override suspend fun clearVault() { withContext(Dispatchers.IO) { getVaultRoot()?.listNodes()?.forEach { it.delete() } } }

    /**
     * Children with no name are skipped; onFileCopied runs once after each file is copied.
     */
    private fun copyRecursive(src: VaultNode, dst: VaultNode, onFileCopied: () -> Unit = {}) {
        src.listNodes().forEach { node ->
            val name = node.name ?: return@forEach
            // A node that can't be created fails the copy, so the old vault is never deleted short of it.
            if (node.isDirectory) { dst.findOrCreateDir(name)?.let { copyRecursive(node, it, onFileCopied) } ?: throw IllegalStateException("Cannot create $name") }
            else { dst.findOrCreateFile(name, "application/octet-stream")?.let { file -> copyFile(node, file); onFileCopied() } ?: throw IllegalStateException("Cannot create $name") }
        }
    }

    private fun copyFile(src: VaultNode, dst: VaultNode) {
        // A null input or output stream makes the chain yield null, which becomes the exception.
        openInputStream(src)?.use { i -> openOutputStream(dst)?.use { o -> i.copyTo(o) } } ?: throw IllegalStateException("Cannot copy ${src.name}")
    }

    // Debug-only test hooks, looked up reflectively so release builds carry no dependency on them.
    private fun maybeCaptureDestinationUri(uri: Uri) {
        // Release builds return before any reflection.
        if (!BuildConfig.DEBUG) return
        runCatching {
            // A missing class or field is ignored.
            Class.forName("com.calreza.data.storage.VaultStorageTestHooks").getField("lastAttemptedDestinationUri").set(null, uri)
        }
    }

    private fun maybeInjectMoveFailure(copiedFiles: Int) {
        if (!BuildConfig.DEBUG) return
        // A missing class or field, or a value that is not an Int, yields null and disables the
        // hook.
        val failAfter = runCatching {
            Class.forName("com.calreza.data.storage.VaultStorageTestHooks").getField("failMoveAfterCopiedFiles").get(null) as? Int
        }.getOrNull() ?: return
        // With failMoveAfterCopiedFiles set to 3, the move throws right after the third file is
        // copied.
        if (copiedFiles >= failAfter) throw IllegalStateException("Injected vault move failure after $copiedFiles copied file(s)")
    }

    /**
     * One-shot: the flag is cleared before the throw, so the following write goes through.
     */
    internal fun maybeInjectJsonWriteFailure() {
        if (!BuildConfig.DEBUG) return
        val hooks = runCatching { Class.forName("com.calreza.data.storage.VaultStorageTestHooks") }.getOrNull() ?: return
        val field = hooks.getField("failNextJsonWriteAfterTempWrite")
        val shouldFail = field.getBoolean(null)
        if (shouldFail) {
            field.setBoolean(null, false)
            throw IllegalStateException("Injected JSON write failure after staged write")
        }
    }

    /**
     * Uses the lowercased text after the last dot: "Scan.PDF" maps to application/pdf, and a name
     * with no dot gets application/octet-stream.
     */
    private fun guessMimeType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "pdf" -> "application/pdf"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "application/octet-stream"
    }
}
