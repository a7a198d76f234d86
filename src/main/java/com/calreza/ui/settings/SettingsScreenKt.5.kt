package com.calreza.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.R
import com.calreza.data.model.OdometerUnit

@Composable
private fun OdometerUnitDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
}

@Composable
private fun OdometerUnitOptions(
    current: OdometerUnit,
    onSelect: (OdometerUnit) -> Unit,
) {
    // One selectable row per unit; both the row and its radio button select the unit.
    Column (

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows appear in the declaration order of OdometerUnit.
        OdometerUnit.entries.forEach { unit ->
            val label = when (unit) {
                // Every unit other than KM gets the miles label, so any added OdometerUnit entry
                // would also show the miles text.
                OdometerUnit.KM -> stringResource(R.string.settings_unit_km)
                else -> stringResource(R.string.settings_unit_mi)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(unit) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection is shown only from current; onSelect does not change it here, so the
                // caller must pass the new unit back for the radio to move.
                RadioButton(selected = unit == current, onClick = { onSelect(unit) })
                Text(label, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

@Composable
private fun SettingIconContent(icon: ImageVector, tint: androidx.compose.ui.graphics.Color) {
    // The icon has no content description, so screen readers skip it. It fills its container
    // inside 8dp padding, so the caller sets its size.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier
            .padding(8.dp)
            .fillMaxSize(),
        tint = tint,
    )
}
