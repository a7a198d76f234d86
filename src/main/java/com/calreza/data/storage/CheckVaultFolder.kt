package com.calreza.data.storage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class CheckVaultFolder(
    private val uri: Uri,
    private val storage: VaultStorageImpl
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val node: VaultStorageImpl.VaultNode? = if (uri.scheme == "file") {
            VaultStorageImpl.VaultNode.Local(File(uri.path!!))
        } else {
            DocumentFile.fromTreeUri(storage.context, uri)?.let { VaultStorageImpl.VaultNode.Remote(it) }
        }
        val root = node ?: return false
        // categories.json at root mentioning schemaVersion or custom
        val catFile = root.findFile("categories.json")
        if (catFile != null) {
            try {
                val text = storage.readText(catFile)
                if (text.contains("schemaVersion") || text.contains("custom")) return true
            } catch (e: Exception) { /* fall through */ }
        }
        // vehicles/ directory that is empty or has vehicle.json in one of its first five entries
        val vDir = root.findFile("vehicles")
        if (vDir != null) {
            val children = vDir.listNodes()
            if (children.isEmpty()) return true  // empty vehicles dir = valid empty vault
            val hasVehicleJson = children.take(5).any { child ->
                child.findFile("vehicle.json") != null
            }
            if (hasVehicleJson) return true
        }
        return false
    }
}
