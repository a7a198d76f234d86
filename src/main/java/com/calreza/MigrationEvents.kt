/*
 * Sets the given flag to true for every vault migration event while collecting.
 */
package com.calreza

import androidx.compose.runtime.MutableState

internal suspend fun collectMigrationEvents(
    application: CalrezaApplication,
    showMigrationSuccess: MutableState<Boolean>
) {
    application.vaultMigrationEvents.collect {
        showMigrationSuccess.value = true
    }
}
