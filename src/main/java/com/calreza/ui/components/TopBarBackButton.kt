/*
 * Shows the back-arrow icon button for a top app bar's navigation slot. The caller's onClick
 * decides what going back does.
 */
package com.calreza.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.R

/** The back arrow shown as a top app bar's navigation icon. */
@Composable
fun TopBarBackButton(onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick = onClick, enabled = enabled) {
        // AutoMirrored flips the arrow in right-to-left layouts. The description comes from a
        // string resource so screen readers can announce it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }
}
