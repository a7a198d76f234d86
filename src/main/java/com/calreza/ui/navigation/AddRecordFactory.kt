/*
 * Turns an id string into an AddRecord through a plain function type.
 */
package com.calreza.ui.navigation

internal object AddRecordFactory : (String) -> AddRecord {
    override fun invoke(id: String): AddRecord = AddRecord(id)
}
