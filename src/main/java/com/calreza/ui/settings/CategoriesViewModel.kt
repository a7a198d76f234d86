/*
 * Backs the category settings screen with one CategoriesState flow, fed by the app gate's
 * read-only flag and the repository's category stream, and changed by onEvent. Writing events run
 * inside guardWrites and pass the work, along with this view model, to separate action classes
 * launched in viewModelScope. countRecordsUsingCategory gives a usage count for a category by
 * scanning the vault records of every listed vehicle.
 */
package com.calreza.ui.settings

import androidx.lifecycle.viewModelScope
import com.calreza.R
import com.calreza.data.model.Category
import com.calreza.data.repository.CategoryRepository
import com.calreza.data.storage.VaultStorage
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CategoriesViewModel(dependencies: ViewModelDependencies) : GatedViewModel(dependencies) {

    companion object {
        /**
         * Both typed labels and displayed custom labels are cut to this many characters.
         */
        const val MAX_TEXT_LENGTH = 50
    }

    internal val repository: CategoryRepository = dependencies.categoryRepository
    private val vaultStorage: VaultStorage = dependencies.vaultStorage

    /**
     * This is internal rather than private, so same-module code can read and update it, while the
     * UI sees only the read-only state.
     */
    internal val _state = MutableStateFlow(CategoriesState())
    val state: StateFlow<CategoriesState> = _state.asStateFlow()

    init {
        appGate.isReadOnly
            .onEach { readOnly -> _state.update { it.copy(isReadOnly = readOnly) } }
            .launchIn(viewModelScope)

        viewModelScope.launch {
            // Each emission replaces both lists wholesale. Custom labels are cut to
            // MAX_TEXT_LENGTH, so a 60-character stored label shows its first 50, and Category
            // subtypes other than Predefined and Custom are dropped.
            repository.observeCategories().collect { categories ->
                _state.update {
                    it.copy(
                        predefined = categories.filterIsInstance<Category.Predefined>(),
                        custom = categories
                            .filterIsInstance<Category.Custom>()
                            .map { c -> c.copy(label = c.label.take(MAX_TEXT_LENGTH)) },
                    )
                }
            }
        }
    }

    fun onEvent(event: CategoriesEvent) {
        when (event) {
            is CategoriesEvent.LabelChanged ->
                _state.update { it.copy(newLabel = event.value.take(MAX_TEXT_LENGTH), addError = null) }
            CategoriesEvent.AddCategory -> guardWrites {
                // Trimming first means input of only spaces counts as blank, which sets addError
                // without launching an add.
                val label = _state.value.newLabel.trim()
                if (label.isBlank()) {
                    _state.update { it.copy(addError = app.getString(R.string.error_required_field)) }
                    return@guardWrites
                }
                viewModelScope.launch { CategoriesAddCategory(this@CategoriesViewModel, label).run() }
            }
            is CategoriesEvent.RequestDelete -> guardWrites {
                // Resets the count to 0 so this id's dialog never shows the previous request's
                // count while the new count is computed; the count then lands in
                // pendingDeleteRecordCount if this id is still pending.
                _state.update { it.copy(pendingDeleteId = event.id, pendingDeleteRecordCount = 0) }
                viewModelScope.launch {
                    CategoriesRequestDelete(this@CategoriesViewModel, event).run()
                }
            }
            CategoriesEvent.ConfirmDelete -> guardWrites {
                // A confirm with no pending id is ignored. The id is cleared before the launch so
                // the dialog closes at once, and deleteError is reset.
                val id = _state.value.pendingDeleteId ?: return@guardWrites
                _state.update { it.copy(pendingDeleteId = null, deleteError = null) }
                viewModelScope.launch { CategoriesDeleteCategory(this@CategoriesViewModel, id).run() }
            }
            CategoriesEvent.DismissDelete ->
                _state.update { it.copy(pendingDeleteId = null, pendingDeleteRecordCount = 0) }
            CategoriesEvent.DismissError ->
                _state.update { it.copy(deleteError = null) }
        }
    }

    /**
     * Counts vault records across all vehicles whose category matches *categoryId*.
     * Failed listings count as empty, unreadable records are skipped, and any
     * thrown error yields 0.
     */
    internal suspend fun countRecordsUsingCategory(categoryId: String): Int {
        return runCatching {
            var count = 0
            // A vehicle whose record listing fails adds nothing, while the other vehicles are
            // still counted.
            vaultStorage.listVehicleIds().getOrElse { emptyList() }.forEach { vehicleId ->
                vaultStorage.listRecordIds(vehicleId).getOrElse { emptyList() }.forEach { recordId ->
                    val record = vaultStorage.readRecord(vehicleId, recordId).getOrNull()
                    // An unreadable record gives null, which never equals the non-null categoryId,
                    // so it is skipped rather than counted.
                    if (record?.category == categoryId) count++
                }
            }
            count
        }.getOrDefault(0)
    }

}
