package com.calreza.ui.records

import com.calreza.util.DateFormatter
import com.calreza.util.UuidGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Saves the record built from [s], then navigates back or stores the error in the state. */
internal class SaveRecord(
    private val viewModel: AddEditRecordViewModel,
    private val s: AddEditRecordState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(viewModel) {
            runCatching {
                val record = buildRecord(s)
                recordRepo.saveRecord(record)
            }.fold(
                onSuccess = {
                    if (recordId == null) {
                        // New entry: clear form and reset for next one
                        _state.value = AddEditRecordState(
                            date = DateFormatter.today(),
                            odometerUnit = _state.value.odometerUnit,
                            currency = _state.value.currency,
                            isReadOnly = _state.value.isReadOnly,
                            isPremiumPending = _state.value.isPremiumPending,
                        )
                        pendingRecordId = UuidGenerator.generate()
                    } else {
                        // The view model outlives the screen: let the next edit save again.
                        _state.update { st -> st.copy(isSaving = false) }
                    }
                    _effects.send(AddEditRecordEffect.NavigateBack)
                },
                onFailure = { err: Throwable ->
                    _state.update { st -> st.copy(isSaving = false, saveError = err.message) }
                },
            )
        }
    }
}
