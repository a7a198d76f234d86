/*
 * Effects for adding or editing records; NavigateBack is the only one.
 */
package com.calreza.ui.records

sealed class AddEditRecordEffect {
    object NavigateBack : AddEditRecordEffect()
}
