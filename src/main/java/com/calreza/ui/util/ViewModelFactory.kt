/*
 * Builds the app's ViewModels for ViewModelProvider by matching the requested class and calling
 * the right constructor. Each call gathers the application's shared services into a
 * ViewModelDependencies holder. Screen-specific identifiers come from the extraParams map given
 * when the factory was made. The list screen's branch instead reads a SavedStateHandle from the
 * CreationExtras. The factory therefore has to be created with the keys that the target screen
 * needs, or creation fails with IllegalArgumentException.
 */
package com.calreza.ui.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.calreza.CalrezaApplication
import com.calreza.ui.records.AddEditRecordViewModel
import com.calreza.ui.records.RecordDetailViewModel
import com.calreza.ui.records.VehicleDetailViewModel
import com.calreza.ui.settings.CategoriesViewModel
import com.calreza.ui.settings.SettingsViewModel
import com.calreza.ui.vehicles.AddEditVehicleViewModel
import com.calreza.ui.vehicles.VehicleListViewModel

/**
 * Factory that creates the app's ViewModels, passing them the shared dependencies
 * and any extra parameters (such as vehicleId and recordId).
 *
 * Unknown ViewModel types cause an IllegalArgumentException.
 */
class ViewModelFactory(
    private val application: android.app.Application,
    private val extraParams: Map<String, Any> = emptyMap()
) : ViewModelProvider.Factory {

    /**
     * The casts to T are unchecked; each branch only casts after isAssignableFrom has confirmed
     * that the requested class can hold the concrete instance.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Cast to CalrezaApplication to access dependency references
        val calrezaApp = application as CalrezaApplication
        // The cast above throws ClassCastException if the factory was given an Application of any
        // other type; the holder then only bundles the references that the application exposes.
        val deps = ViewModelDependencies(
            app = calrezaApp,
            appGate = calrezaApp.appGate,
            vehicleRepository = calrezaApp.vehicleRepository,
            recordRepository = calrezaApp.recordRepository,
            categoryRepository = calrezaApp.categoryRepository,
            vaultStorage = calrezaApp.vaultStorage,
            preferences = calrezaApp.preferences,
            billingManager = calrezaApp.billingManager,
            debugBillingOverride = calrezaApp.debugBillingOverride,
            sentryWrapper = calrezaApp.sentryWrapper
        )

        // The first matching branch wins, and isAssignableFrom also matches supertypes: asking for
        // ViewModel::class.java itself matches the first branch and yields a VehicleListViewModel.
        return when {
            modelClass.isAssignableFrom(VehicleListViewModel::class.java) -> {
                // VehicleListViewModel gets a SavedStateHandle built from the creation extras
                createVehicleListViewModel(extras, deps) as T
            }
            modelClass.isAssignableFrom(VehicleDetailViewModel::class.java) -> {
                // VehicleDetailViewModel requires vehicleId parameter
                createVehicleDetailViewModel(deps) as T
            }
            modelClass.isAssignableFrom(AddEditVehicleViewModel::class.java) -> {
                // A missing key and a value that is not a String both become null here, without an
                // exception.
                val vehicleId = extraParams["vehicleId"] as? String
                AddEditVehicleViewModel(vehicleId, dependencies = deps) as T
            }
            // RecordDetailViewModel requires vehicleId and recordId parameters
            modelClass.isAssignableFrom(RecordDetailViewModel::class.java) -> {
                createRecordDetailViewModel(deps) as T
            }
            // AddEditRecordViewModel requires vehicleId and optional recordId parameters
            modelClass.isAssignableFrom(AddEditRecordViewModel::class.java) -> {
                createAddEditRecordViewModel(deps) as T
            }
            modelClass.isAssignableFrom(CategoriesViewModel::class.java) -> {
                CategoriesViewModel(dependencies = deps) as T
            }
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> {
                SettingsViewModel(dependencies = deps) as T
            }
            modelClass.isAssignableFrom(com.calreza.ui.reportbug.ReportBugViewModel::class.java) -> {
                com.calreza.ui.reportbug.ReportBugViewModel(dependencies = deps) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    /**
     * This overload passes CreationExtras.Empty. From empty extras, createSavedStateHandle cannot
     * build a handle, because it needs the saved state registry owner, the ViewModelStore owner
     * and the view model key.
     */
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // Fallback for when extras are not available
        return create(modelClass, CreationExtras.Empty)
    }

    /**
     * Create VehicleListViewModel using a SavedStateHandle.
     */
    private fun createVehicleListViewModel(
        extras: CreationExtras,
        deps: ViewModelDependencies
    ): VehicleListViewModel {
        // Create SavedStateHandle from the creation extras
        val savedStateHandle = extras.createSavedStateHandle()

        // The handle's values come from the owner's saved state registry under this ViewModel's
        // key, so they can be restored after the process is recreated.
        return VehicleListViewModel(
            savedStateHandle = savedStateHandle,
            dependencies = deps
        )
    }

    /**
     * Create RecordDetailViewModel with required vehicleId and recordId parameters.
     */
    private fun createRecordDetailViewModel(deps: ViewModelDependencies): RecordDetailViewModel {
        // With as? String and the elvis throw, an absent key and a value of the wrong type fail
        // with the same message.
        val vehicleId = extraParams["vehicleId"] as? String
            ?: throw IllegalArgumentException("RecordDetailViewModel requires vehicleId")

        val recordId = extraParams["recordId"] as? String
            ?: throw IllegalArgumentException("RecordDetailViewModel requires recordId")

        return RecordDetailViewModel(vehicleId, recordId, deps)
    }

    /**
     * Create AddEditRecordViewModel with required vehicleId and optional recordId parameters.
     */
    private fun createAddEditRecordViewModel(deps: ViewModelDependencies): AddEditRecordViewModel {
        val vehicleId = extraParams["vehicleId"] as? String
            ?: throw IllegalArgumentException("AddEditRecordViewModel requires vehicleId")

        // Unlike vehicleId, a missing or non-String recordId does not throw; it is passed on as
        // null.
        val recordId = extraParams["recordId"] as? String

        return AddEditRecordViewModel(vehicleId, recordId, deps)
    }

    /**
     * Create VehicleDetailViewModel with required vehicleId parameter.
     */
    private fun createVehicleDetailViewModel(deps: ViewModelDependencies): VehicleDetailViewModel {
        // VehicleDetailViewModel gets vehicleId only; any recordId in extraParams is ignored here.
        val vehicleId = extraParams["vehicleId"] as? String
            ?: throw IllegalArgumentException("VehicleDetailViewModel requires vehicleId")

        return VehicleDetailViewModel(vehicleId, dependencies = deps)
    }
}
