package com.calreza.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Hands vault files to other apps through the app's FileProvider (manifest authority
 * [AUTHORITY], paths cache-path "." and files-path ".").
 */
object FileProviderHelper {
    /** The FileProvider authority declared in AndroidManifest.xml. */
    const val AUTHORITY = "com.calreza.fileprovider"

    // Cache sub-folder that holds the copies handed out to other apps.
    private const val SHARED_DIR = "shared"

    /**
     * Copies [documentFile] (a vault file, from a tree URI or a file:// vault) into the app's
     * cache and returns a content URI for the copy that other apps can read, or null when the
     * file cannot be read.
     */
    fun getShareableUri(context: Context, documentFile: DocumentFile, filename: String): Uri? = runCatching {
        val dir = File(context.cacheDir, SHARED_DIR).apply { mkdirs() }
        val target = File(dir, VaultPathHelper.sanitizeFilename(filename))
        val input = context.contentResolver.openInputStream(documentFile.uri) ?: return null
        input.use { i -> target.outputStream().use { o -> i.copyTo(o) } }
        FileProvider.getUriForFile(context, AUTHORITY, target)
    }.getOrNull()

    /** The MIME type for a file name's extension, or application/octet-stream when unknown. */
    fun guessMimeType(filename: String): String {
        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return DEFAULT_MIME
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: KNOWN_TYPES[ext]
            ?: DEFAULT_MIME
    }

    /** An ACTION_VIEW intent for [uri] that lets the receiving app read it. */
    fun buildViewIntent(uri: Uri, mime: String): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private const val DEFAULT_MIME = "application/octet-stream"

    // Used where the platform's table has no entry (it can be empty off-device).
    private val KNOWN_TYPES = mapOf(
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "bmp" to "image/bmp",
        "txt" to "text/plain",
        "csv" to "text/csv",
        "json" to "application/json",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    )
}
