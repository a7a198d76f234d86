/*
 * Collects the record detail view model's effects in the calling coroutine and turns each into a
 * back stack push, a pop, or an activity start for an external file viewer.
 */
package com.calreza.ui.records

import android.content.ActivityNotFoundException
import android.content.Context

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

import com.calreza.ui.navigation.EditRecord
import com.calreza.ui.navigation.ImageViewer

import kotlinx.coroutines.CoroutineScope

internal class HandleRecordDetailEffects(
    private val viewModel: RecordDetailViewModel,
    private val backStack: NavBackStack<NavKey>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collect suspends until the effects flow completes or the coroutine is cancelled, so this
        // block lasts as long as its launching coroutine.
        viewModel.effects.collect { effect ->
            when (effect) {
                is RecordDetailEffect.NavigateToEditRecord ->
                    backStack.add(
                        EditRecord(
                            vehicleId = effect.vehicleId,
                            recordId = effect.recordId
                        )
                    )
                is RecordDetailEffect.NavigateToImageViewer ->
                    backStack.add(ImageViewer(effect.uriString))
                is RecordDetailEffect.OpenFileIntent -> {
                    // startActivity throws ActivityNotFoundException when no app handles the
                    // intent; catching it keeps the collector running for later effects.
                    try {
                        context.startActivity(effect.intent)
                    } catch (_: ActivityNotFoundException) {
                        // No app available to open this file type — nothing to do.
                    }
                }
                RecordDetailEffect.NavigateBack -> backStack.removeLastOrNull()
            }
        }
    }
}
