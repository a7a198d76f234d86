/*
 * Declares a contract to observe categories as a stream, refresh them, add or delete custom ones,
 * and look up labels by id.
 */
package com.calreza.data.repository

import com.calreza.data.model.Category
import kotlinx.coroutines.flow.Flow

interface CategoryRepository {
    fun observeCategories(): Flow<List<Category>>
    suspend fun refresh()
    suspend fun addCustomCategory(label: String)
    suspend fun deleteCustomCategory(id: String)
    suspend fun getCategoryLabel(id: String): String
}
