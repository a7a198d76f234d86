/*
 * Adds the label as a custom category through the repository and clears the entered label only
 * when that succeeds.
 */
package com.calreza.ui.settings

import kotlinx.coroutines.flow.update

class CategoriesAddCategory(
    private val model: CategoriesViewModel,
    private val label: String,
) {
    suspend fun run() {
        val result = runCatching { model.repository.addCustomCategory(label) }
        if (result.isSuccess) {
            model._state.update { it.copy(newLabel = "") }
        }

        // After a failure the typed label stays, and the exception message goes to addError.
        result.exceptionOrNull()?.let { e ->
            model._state.update { it.copy(addError = e.message) }
        }
    }
}
