/*
 * Holds the shared helpers of the vault storage code: one Json instance, a CRC32 checksum of a
 * byte array, and a write that replaces a local file through a synced temporary file. The write
 * leaves either the old or the new content in place, never a partial file. The folder and file
 * name constants are private to this file.
 */
package com.calreza.data.storage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.CRC32
import kotlinx.serialization.json.Json

// ---------------------------------------------------------------------------
// JSON instance
// ---------------------------------------------------------------------------

internal val json = Json {
    // Unknown keys are skipped, and coerceInputValues turns a null or unknown enum value for a
    // field with a default into that default, so older or newer files still decode.
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    // Writes fields left at their defaults too, so categories.json always carries schemaVersion.
    encodeDefaults = true
}

// ---------------------------------------------------------------------------
// CRC32 utility
// ---------------------------------------------------------------------------

internal fun ByteArray.crc32(): Long {
    val crc = CRC32()
    crc.update(this)
    return crc.value
}

internal fun writeLocalTextAtomically(file: File, text: String, beforePromote: () -> Unit) {
    file.parentFile?.mkdirs()
    val temp = File(file.parentFile, "${file.name}.tmp")
    temp.outputStream().use { output ->
        output.write(text.toByteArray())
        // Syncing before the move puts the bytes on disk first, so a crash cannot promote a
        // half-written file.
        output.fd.sync()
    }
    var promoted = false
    try {
        try {
            // If beforePromote throws, promoted stays false and the finally block deletes the
            // temporary file, leaving the target unchanged.
            beforePromote()
            Files.move(
                temp.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            promoted = true
            return
        } catch (e: AtomicMoveNotSupportedException) {
            // Fallback for file systems without atomic move; a false result from renameTo becomes
            // an exception after the temporary file is removed.
            promoted = temp.renameTo(file)
            if (!promoted) error("Cannot atomically replace ${file.name}")
        }
    } finally {
        if (!promoted) temp.delete()
    }
}

// ---------------------------------------------------------------------------
// Directory / filename constants
// ---------------------------------------------------------------------------

private const val DIR_VEHICLES = "vehicles"
private const val DIR_RECORDS = "records"
private const val FILE_VEHICLE = "vehicle.json"
private const val FILE_CATEGORIES = "categories.json"
