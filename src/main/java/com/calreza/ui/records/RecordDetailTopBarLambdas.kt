/*
 * Keeps the record detail top bar's composable slot contents as lambda values on a singleton, so
 * each use passes the same instance rather than a new lambda. Entries without the preview prefix
 * read string resources; the preview entries use fixed English text and no-op clicks.
 * previewTopBar assembles the preview entries into a TopAppBar whose actions are the edit and
 * delete buttons, each wrapped in a tooltip.
 */
package com.calreza.ui.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.calreza.R
import com.calreza.ui.components.TopBarBackButton

/** Internal lambda singletons for [RecordDetailScreen]. */
@OptIn(ExperimentalMaterial3Api::class)
object RecordDetailTopBarLambdas {
    /**
     * stringResource resolves at composition time, so the text follows the current configuration,
     * such as locale.
     */
    val recordDetailsTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.record_details_title)) }
    val editTooltipText: @Composable () -> Unit = { Text(text = stringResource(R.string.record_edit)) }
    /**
     * Tooltip slots take TooltipScope as receiver to match TooltipBox, and reuse the text lambda
     * above rather than building their own.
     */
    val editTooltip: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = editTooltipText)
        }
    val deleteTooltipText: @Composable () -> Unit = { Text(text = stringResource(R.string.record_delete)) }
    val deleteTooltip: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = deleteTooltipText)
        }

    val previewTitle: @Composable () -> Unit = { Text(text = "Service Details") }
    /**
     * remember { {} } hands the button the same no-op click lambda on every recomposition.
     */
    val previewNavigationIcon: @Composable () -> Unit = { TopBarBackButton(onClick = remember { {} }) }

    val previewEditTooltipText: @Composable () -> Unit = { Text(text = "Edit") }
    val previewEditTooltip: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = previewEditTooltipText)
        }
    val editIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }
    val previewEditButton: @Composable () -> Unit =
        {
            IconButton(onClick = remember { {} }, content = editIcon)
        }

    /**
     * previewActions is declared further down; the lambda reads it only when the bar composes,
     * after the object has finished initializing, so it is never null here.
     */
    val previewTopBar: @Composable () -> Unit =
        {
            TopAppBar(
                title = previewTitle,
                navigationIcon = previewNavigationIcon,
                actions = previewActions,
            )
        }

    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }
    val previewDeleteButton: @Composable () -> Unit =
        {
            IconButton(onClick = remember { {} }, content = deleteIcon)
        }
    val previewDeleteTooltipText: @Composable () -> Unit = { Text(text = "Delete") }
    val previewDeleteTooltip: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = previewDeleteTooltipText)
        }
    /**
     * Each TooltipBox gets its own rememberTooltipState, so the edit and delete tooltips open and
     * close independently.
     */
    val previewActions: @Composable RowScope.() -> Unit =
        {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = previewEditTooltip,
                state = rememberTooltipState(),
                content = previewEditButton,
            )
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = previewDeleteTooltip,
                state = rememberTooltipState(),
                content = previewDeleteButton,
            )
        }
}
