/*
 * Immutable snapshot of category data and form input; defaults describe an empty, editable list
 * with no pending delete or errors.
 */
package com.calreza.ui.settings

import com.calreza.data.model.Category

data class CategoriesState(
    val predefined: List<Category.Predefined> = emptyList(),
    val custom: List<Category.Custom> = emptyList(),
    val newLabel: String = "",
    val pendingDeleteId: String? = null,
    val pendingDeleteRecordCount: Int = 0,
    val addError: String? = null,
    val deleteError: String? = null,
    val isReadOnly: Boolean = false,
)
