/*
 * Reports whether a folder named by URI has no entries, using java.io.File for file: URIs and a
 * DocumentFile tree for all others.
 */
package com.calreza.data.storage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class CheckDestinationEmpty(
    private val uri: Uri,
    private val storage: VaultStorageImpl
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return if (uri.scheme == "file") {
            // listFiles returns null when the path is not a readable folder, and isNullOrEmpty
            // counts that as empty.
            val files = File(uri.path!!).listFiles()
            files.isNullOrEmpty()
        } else {
            // A tree URI that DocumentFile cannot open is also reported as empty.
            val docFile = DocumentFile.fromTreeUri(storage.context, uri) ?: return true
            val children = docFile.listFiles()
            children.isNullOrEmpty()
        }
    }
}
