/*
 * Closed set of category events: label edits, adding, requesting, confirming or dismissing a
 * delete, and dismissing an error.
 */
package com.calreza.ui.settings

sealed class CategoriesEvent {
    data class LabelChanged(val value: String) : CategoriesEvent()
    object AddCategory : CategoriesEvent()
    data class RequestDelete(val id: String) : CategoriesEvent()
    object ConfirmDelete : CategoriesEvent()
    object DismissDelete : CategoriesEvent()
    object DismissError : CategoriesEvent()
}
