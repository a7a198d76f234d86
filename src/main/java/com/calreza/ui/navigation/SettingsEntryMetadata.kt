/*
 * Supplies the same fixed metadata map for every entry key given.
 */
package com.calreza.ui.navigation

class SettingsEntryMetadata(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(it: Any): Map<String, Any> = metadata
}
