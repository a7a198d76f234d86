package com.calreza.data.repository

import com.calreza.data.model.Category
import kotlinx.coroutines.flow.FlowCollector

// Body of the flow built by CategoryRepositoryImpl.observeCategories: loads all categories and emits them once.
internal class CategoryListCollector(
    private val impl: CategoryRepositoryImpl,
) {
    suspend fun collect(collector: FlowCollector<List<Category>>) {
        // Emits one snapshot and then completes, so later category changes are not re-emitted and
        // must be re-collected. An exception from loadAll reaches the collector instead of being
        // caught here.
        collector.emit(impl.loadAll())
    }
}
