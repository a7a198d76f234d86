/*
 * Drives the add/edit vehicle form: the view model keeps one AddEditVehicleState in a StateFlow,
 * folds each AddEditVehicleEvent into it through onEvent, and sends one-off effects over a
 * buffered channel. In edit mode the init block loads the stored vehicle once; in add mode it
 * follows the preferences flow for the default odometer unit. The gate's read-only and
 * pending-purchase flows are copied into state for the life of viewModelScope. Saving validates
 * locally inside guardWrites, sets isSaving, then hands the state snapshot and parsed year to
 * saveVehicle.
 */
package com.calreza.ui.vehicles

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.calreza.data.preferences.AppPreferencesStore
import com.calreza.data.repository.VehicleRepository
import com.calreza.data.storage.VaultStorage
import com.calreza.ui.util.GatedViewModel
import com.calreza.ui.util.ViewModelDependencies
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AddEditVehicleViewModel(
    internal val vehicleId: String?,
    dependencies: ViewModelDependencies,
) : GatedViewModel(dependencies) {
    internal val repository: VehicleRepository = dependencies.vehicleRepository
    private val preferences: AppPreferencesStore = dependencies.preferences
    internal val vaultStorage: VaultStorage = dependencies.vaultStorage
    /**
     * isEditMode is fixed by whether a vehicleId was passed and is never changed afterwards, even
     * if the vehicle turns out not to exist.
     */
    internal val _state = MutableStateFlow(
        AddEditVehicleState(
            isEditMode = vehicleId != null,
        )
    )
    val state: StateFlow<AddEditVehicleState> = _state.asStateFlow()
    /**
     * The buffered channel queues effects sent while nothing is collecting, and receiveAsFlow
     * hands each effect to a single collector rather than replaying it.
     */
    internal val _effects = Channel<AddEditVehicleEffect>(Channel.BUFFERED)
    val effects: Flow<AddEditVehicleEffect> = _effects.receiveAsFlow()
    /**
     * Set only when an existing vehicle loads; stays null in add mode or when getVehicle returns
     * null.
     */
    internal var originalCreatedAt: String? = null

    init {
        appGate.isReadOnly.onEach { ro ->
            _state.update { it.copy(isReadOnly = ro) }
        }.launchIn(viewModelScope)
        appGate.hasPendingPurchase.onEach { pending ->
            _state.update { it.copy(isPremiumPending = pending) }
        }.launchIn(viewModelScope)
        if (vehicleId != null) {
            viewModelScope.launch {
                val vehicle = repository.getVehicle(vehicleId)
                if (vehicle != null) {
                    originalCreatedAt = vehicle.createdAt
                    _state.update {
                        // Loaded text is cut to MAX_TEXT_LENGTH so stored values obey the same
                        // limit as typed ones; a null year becomes an empty field, and 2015
                        // becomes "2015".
                        it.copy(
                            nickname = vehicle.nickname.take(MAX_TEXT_LENGTH),
                            make = vehicle.make.orEmpty().take(MAX_TEXT_LENGTH),
                            model = vehicle.model.orEmpty().take(MAX_TEXT_LENGTH),
                            year = vehicle.year?.toString().orEmpty(),
                            vin = vehicle.vin.orEmpty().take(MAX_TEXT_LENGTH),
                            licensePlate = vehicle.licensePlate.orEmpty().take(MAX_TEXT_LENGTH),
                            odometerUnit = vehicle.odometerUnit,
                        )
                    }
                }
            }
        } else {
            viewModelScope.launch {
                // This collection runs until the scope is cancelled, so each new preferences
                // emission sets odometerUnit to the default again.
                preferences.preferences.collect { prefs ->
                    _state.update { it.copy(odometerUnit = prefs.defaultOdometerUnit) }
                }
            }
        }
    }

    fun onEvent(event: AddEditVehicleEvent) {
        when (event) {
            is AddEditVehicleEvent.NicknameChanged -> _state.update {
                // Editing a field clears its own error so the message goes away on the next
                // keystroke; make, model and plate have no error to clear.
                it.copy(nickname = event.value.take(MAX_TEXT_LENGTH), nicknameError = null)
            }
            is AddEditVehicleEvent.MakeChanged -> _state.update {
                it.copy(make = event.value.take(MAX_TEXT_LENGTH))
            }
            is AddEditVehicleEvent.ModelChanged -> _state.update {
                it.copy(model = event.value.take(MAX_TEXT_LENGTH))
            }
            is AddEditVehicleEvent.YearChanged -> _state.update { it.copy(year = event.value, yearError = null) }
            is AddEditVehicleEvent.VinChanged -> _state.update {
                it.copy(vin = event.value.take(MAX_TEXT_LENGTH), vinError = null)
            }
            is AddEditVehicleEvent.LicensePlateChanged -> _state.update {
                it.copy(licensePlate = event.value.take(MAX_TEXT_LENGTH))
            }
            is AddEditVehicleEvent.OdometerUnitChanged -> _state.update { it.copy(odometerUnit = event.unit) }
            AddEditVehicleEvent.CopyVin -> copyVin()
            AddEditVehicleEvent.Save -> save()
            AddEditVehicleEvent.BlockedWriteAttempted -> _state.update { it.copy(showPaywallSheet = true) }
            AddEditVehicleEvent.DismissPaywallSheet -> _state.update { it.copy(showPaywallSheet = false) }
        }
    }

    private fun copyVin() {
        val vin = _state.value.vin.trim()
        // A blank VIN leaves the clipboard untouched and sends no VinCopied effect.
        if (vin.isBlank()) return
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("VIN", vin))
        // send can suspend when the buffer is full, so it runs in a coroutine.
        viewModelScope.launch {
            _effects.send(AddEditVehicleEffect.VinCopied)
        }
    }

    private fun save() {
        guardWrites {
            val current = _state.value
            var hasErrors = false
            // Both checks run before returning, so nickname and year errors can show together.
            if (current.nickname.isBlank()) {
                _state.update { it.copy(nicknameError = "required") }; hasErrors = true
            }
            val parsedYear = current.year.trim().toIntOrNull()
            // An empty year is allowed and reaches saveVehicle as null; " 1899" trims to 1899,
            // below MIN_YEAR, and "abc" fails to parse, so both set invalid_year.
            if (current.year.isNotBlank() && (parsedYear == null || parsedYear < MIN_YEAR || parsedYear > MAX_YEAR)) {
                _state.update { it.copy(yearError = "invalid_year") }; hasErrors = true
            }
            if (hasErrors) return@guardWrites

            // Any earlier saveError is cleared before the new attempt starts.
            _state.update { it.copy(isSaving = true, saveError = null) }
            viewModelScope.launch {
                // The id, VIN and free-tier checks and the write itself are in saveVehicle
                // (AddEditVehicleViewModelSave.kt), which sends NavigateBack on success.
                saveVehicle(current, parsedYear)
            }
        }
    }

    companion object {
        /**
         * Both year bounds are inclusive, so 1900 and 2100 pass.
         */
        const val MIN_YEAR = 1900
        const val MAX_YEAR = 2100
        /**
         * Applies to nickname, make, model, VIN and plate, but not to the year text.
         */
        const val MAX_TEXT_LENGTH = 50
    }
}
