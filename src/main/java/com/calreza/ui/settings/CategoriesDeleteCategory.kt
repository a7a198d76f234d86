/*
 * Deletes a custom category by id through the repository and records only a failure's message in
 * deleteError.
 */
package com.calreza.ui.settings

import kotlinx.coroutines.flow.update

class CategoriesDeleteCategory(
    private val model: CategoriesViewModel,
    private val categoryId: String
) {
    suspend fun run() {
        val result = runCatching { model.repository.deleteCustomCategory(categoryId) }
        // Success changes no state here.
        result.exceptionOrNull()?.let { e ->
            model._state.update { it.copy(deleteError = e.message) }
        }
    }
}
