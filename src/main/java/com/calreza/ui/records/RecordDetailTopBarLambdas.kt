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
    val recordDetailsTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.record_details_title)) }
    val lambda219807799App: @Composable () -> Unit = { Text(text = stringResource(R.string.record_edit)) }
    val lambdaNeg1649971995App: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = lambda219807799App)
        }
    val lambda1899167470App: @Composable () -> Unit = { Text(text = stringResource(R.string.record_delete)) }
    val lambda337115164App: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = lambda1899167470App)
        }

    val lambda1789676861App: @Composable () -> Unit = { Text(text = "Service Details") }
    val lambda1716092283App: @Composable () -> Unit = { TopBarBackButton(onClick = remember { {} }) }

    val lambda1283918201App: @Composable () -> Unit = { Text(text = "Edit") }
    val lambda423872935App: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = lambda1283918201App)
        }
    val lambdaNeg647246163App: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }
    val lambda287436943App: @Composable () -> Unit =
        {
            IconButton(onClick = remember { {} }, content = lambdaNeg647246163App)
        }

    val lambdaNeg1740579711App: @Composable () -> Unit =
        {
            TopAppBar(
                title = lambda1789676861App,
                navigationIcon = lambda1716092283App,
                actions = lambda144379634App,
            )
        }

    val lambda875991588App: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }
    val lambda1458291590App: @Composable () -> Unit =
        {
            IconButton(onClick = remember { {} }, content = lambda875991588App)
        }
    val lambda1299073520App: @Composable () -> Unit = { Text(text = "Delete") }
    val lambdaNeg570706274App: @Composable TooltipScope.() -> Unit =
        {
            PlainTooltip(content = lambda1299073520App)
        }
    val lambda144379634App: @Composable RowScope.() -> Unit =
        {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = lambda423872935App,
                state = rememberTooltipState(),
                content = lambda287436943App,
            )
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = lambdaNeg570706274App,
                state = rememberTooltipState(),
                content = lambda1458291590App,
            )
        }
}
