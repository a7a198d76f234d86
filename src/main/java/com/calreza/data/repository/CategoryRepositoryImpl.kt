/*
 * Builds the category list from the predefined enum entries followed by the custom entries kept in
 * vault storage, and looks up predefined labels as string resources. A replaying shared flow
 * serves as a refresh signal: each emission makes observeCategories start a new load through
 * CategoryListCollector on the IO dispatcher. Add, delete and refresh emit that signal, the first
 * two only after rewriting the whole stored categories file.
 */
package com.calreza.data.repository

import android.content.Context

import com.calreza.data.model.CategoriesFile
import com.calreza.data.model.Category
import com.calreza.data.model.CustomCategory
import com.calreza.data.model.PredefinedCategory
import com.calreza.data.storage.VaultStorage
import com.calreza.util.DateFormatter
import com.calreza.util.UuidGenerator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class CategoryRepositoryImpl(
    private val context: Context,
    private val storage: VaultStorage
) : CategoryRepository {

    /**
     * replay = 1 keeps the last signal, so a collector that subscribes later still starts with one
     * load.
     */
    private val refreshTrigger = MutableSharedFlow<Unit>(replay = 1)

    init {
        // Seeds the replay cache so the first collector loads at once; tryEmit cannot fail here
        // because the replay slot always accepts one value.
        refreshTrigger.tryEmit(Unit)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun observeCategories(): Flow<List<Category>> {
        // Each refresh signal reloads the list; a newer signal cancels an ongoing load.
        return refreshTrigger.flatMapLatest {
            flow { CategoryListCollector(this@CategoryRepositoryImpl).collect(this) }
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun addCustomCategory(label: String) {
        // A missing file reads as an empty one; a failed read throws, so the file is not overwritten.
        val current = storage.readCategories().getOrThrow()
        val newCategory = CustomCategory(
            id = UuidGenerator.generate(),
            label = label,
            DateFormatter.nowIso()
        )
        // Appending puts the new entry last among the custom categories that loadAll returns.
        val updated = current.copy(custom = current.custom + newCategory)
        storage.writeCategories(updated).getOrThrow()
        refreshTrigger.emit(Unit)
    }

    override suspend fun deleteCustomCategory(id: String) {
        val current = storage.readCategories().getOrThrow()
        // An unknown id leaves the list unchanged, but the file is still rewritten and a refresh
        // is still signalled.
        val updated = current.copy(custom = current.custom.filter { it.id != id })
        storage.writeCategories(updated).getOrThrow()
        refreshTrigger.emit(Unit)
    }

    override suspend fun getCategoryLabel(id: String): String {
        // Predefined ids are checked first, so a custom entry with the same id is never returned
        // by this lookup.
        val predefined = PredefinedCategory.entries.find { it.id == id }
        if (predefined != null) {
            return resolvePredefinedLabel(predefined)
        }
        // A failed read counts as an empty file, so the lookup falls through to returning the raw
        // id.
        val current = storage.readCategories().getOrNull() ?: CategoriesFile()
        return current.custom.find { it.id == id }?.label ?: id
    }

    override suspend fun refresh() {
        refreshTrigger.emit(Unit)
    }

    /**
     * Unlike the writers, a failed read does not throw here and yields the predefined entries
     * alone.
     */
    internal suspend fun loadAll(): List<Category> {
        val predefined = PredefinedCategory.entries.map { category ->
            Category.Predefined(category.id, resolvePredefinedLabel(category))
        }
        val current = storage.readCategories().getOrNull() ?: CategoriesFile()
        val custom = current.custom.map { Category.Custom(it.id, it.label) }
        return predefined + custom
    }

    private fun resolvePredefinedLabel(category: PredefinedCategory): String {
        val resId = context.resources.getIdentifier(
            category.labelKey, "string", context.packageName
        )
        // getIdentifier returns 0 when no string resource has that name, and then the key itself
        // is shown as the label.
        return if (resId != 0) {
            context.getString(resId)
        } else {
            category.labelKey
        }
    }
}
