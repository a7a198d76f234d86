package com.calreza.ui.settings

import kotlinx.coroutines.flow.update

class CategoriesRequestDelete(
    private val model: CategoriesViewModel,
    private val event: CategoriesEvent
) {
    suspend fun run() {
        // The cast throws ClassCastException for any other event type, so only RequestDelete
        // events may be passed.
        val id = (event as CategoriesEvent.RequestDelete).id
        val count = model.countRecordsUsingCategory(id)
        // Only apply the count if the same category is still pending deletion
        model._state.update {
            if (it.pendingDeleteId == id) {
                it.copy(pendingDeleteRecordCount = count)
            } else {
                it
            }
        }
    }
}
