package com.calreza.ui.util

import androidx.lifecycle.AndroidViewModel
import com.calreza.CalrezaApplication
import com.calreza.domain.AppGate

/**
 * Base of the app's view models: hands them the application and the paywall gate, and
 * lets writes run only while the app is not read-only.
 */
abstract class GatedViewModel(dependencies: ViewModelDependencies) : AndroidViewModel(dependencies.app) {

    val app: CalrezaApplication = dependencies.app

    val appGate: AppGate = dependencies.appGate

    /** Runs [block] only while [AppGate.isReadOnly] is false; a refused write does nothing. */
    fun guardWrites(block: () -> Unit) {
        if (!appGate.isReadOnly.value) block()
    }
}
