package com.calreza.util

import android.net.Uri
import android.provider.DocumentsContract

/**
 * Utility for vault path operations.
 */
object VaultPathHelper {

    /**
     * Converts a SAF tree URI (content://com.android.externalstorage.documents/tree/primary:path)
     * to a human-readable path string for display purposes.
     *
     * Examples:
     *   "content://com.android.externalstorage.documents/tree/primary:DevHub"
     *     → "/storage/emulated/0/DevHub"
     *
     *   "content://com.android.externalstorage.documents/tree/1234-5678:archive"
     *     → "/storage/1234-5678/archive"
     *
     * Falls back to the raw URI string if parsing fails.
     */
    fun uriToDisplayPath(uriString: String): String {
        return try {
            val uri = Uri.parse(uriString)
            val treeDocId = DocumentsContract.getTreeDocumentId(uri)
            // treeDocId format: "primary:subdir" or "1234-5678:subdir"
            if (treeDocId.contains(':')) {
                val parts = treeDocId.split(':', limit = 2)
                val volume = parts[0]
                val path = parts[1]
                val base = if (volume.equals("primary", ignoreCase = true)) {
                    "/storage/emulated/0"
                } else {
                    "/storage/$volume"
                }
                "$base/$path"
            } else {
                treeDocId
            }
        } catch (e: Exception) {
            uriString
        }
    }

    /**
     * Builds a URL-safe slug from a vehicle/device nickname.
     * Lowercases, replaces any non-alphanumeric characters with hyphens,
     * and strips leading/trailing hyphens.
     *
     * Falls back to "vehicle" if the resulting slug is empty.
     */
    fun buildSlug(nickname: String): String {
        val slug = nickname
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
        return slug.ifEmpty { "vehicle" }
    }

    /**
     * Generates a unique slug by appending `-2`, `-3`, etc. if needed.
     * Checks against the provided set of already-taken IDs.
     */
    fun generateUniqueSlug(nickname: String, existingIds: Set<String>): String {
        val base = buildSlug(nickname)
        if (base !in existingIds) return base
        var counter = 2
        while ("$base-$counter" in existingIds) counter++
        return "$base-$counter"
    }

    /**
     * Sanitizes a filename so it is safe to use on the filesystem.
     * Replaces slashes, backslashes and NUL characters with underscores,
     * then truncates to 200 characters. Falls back to "attachment" if empty.
     */
    fun sanitizeFilename(name: String): String {
        val sanitized = name.replace(Regex("""[/\\\x00]"""), "_").take(200)
        return sanitized.ifEmpty { "attachment" }
    }

    /**
     * Returns true if the filename has a common image extension.
     */
    fun isImageFilename(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")
    }
}
