package com.calreza.ui.reportbug

import com.calreza.ui.util.ViewModelDependencies
import kotlinx.coroutines.CoroutineScope

// Collects the preference flow and hands each value to the view model's collector.
internal class CollectReportBugPreferences(
    private val dependencies: ViewModelDependencies,
    private val viewModel: ReportBugViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dependencies.preferences.preferences.collect(ReportBugPreferencesCollector(viewModel))
    }
}
