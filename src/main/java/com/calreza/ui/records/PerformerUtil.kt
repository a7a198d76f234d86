/*
 * Turns a stored performer value into display text, swapping the DIY marker for a localized label
 * and passing other values through.
 */
package com.calreza.ui.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.R

const val PERFORMER_DIY = "performer_diy"

fun isDiyPerformer(performer: String?) = performer == PERFORMER_DIY

@Composable
fun getDisplayPerformer(performer: String?): String? {
    // Null, empty or whitespace-only values give null.
    if (performer.isNullOrBlank()) return null
    return if (isDiyPerformer(performer)) {
        stringResource(R.string.record_performer_self)
    } else {
        performer
    }
}
