/*
 * Builds a dialog for picking a car make from the app's make list, narrowed by a search field.
 * Unlike the currency picker, a tap only marks a make, and Confirm hands it to onMakeSelected. A
 * separate row leads through onOtherSelected to CustomMakeDialog, which caps input at
 * MAX_CUSTOM_MAKE_LENGTH. Neither dialog closes itself, so the caller decides when to stop showing
 * it.
 */
package com.calreza.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.calreza.R
import com.calreza.ui.TestTags

/** Longest make the custom make dialog accepts. */
private const val MAX_CUSTOM_MAKE_LENGTH = 50

/**
 * Searchable list of the car makes shipped with the app (R.array.car_makes). Tapping a make
 * selects it and Confirm hands it to [onMakeSelected]; the "Other make" row calls
 * [onOtherSelected] so the caller can ask for a custom make.
 */
@Composable
fun MakePickerDialog(
    selectedMake: String?,
    onMakeSelected: (String) -> Unit,
    onOtherSelected: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The makes come from the R.array.car_makes string-array resource.
    val makes = stringArrayResource(R.array.car_makes)
    var query by rememberSaveable { mutableStateOf("") }
    // Starts from the caller's make only when it is not blank, so a null or blank make leaves
    // nothing selected and Confirm disabled. A make missing from the list is kept, but no row
    // shows it as selected.
    var selected by rememberSaveable { mutableStateOf(selectedMake?.takeIf { it.isNotBlank() }) }
    // Keeps each make that contains the trimmed query, ignoring case. For example, " to " trims to
    // "to" and keeps every make with "to" anywhere in it. A blank query keeps them all.
    val filtered = remember(makes, query) {
        makes.filter { it.contains(query.trim(), ignoreCase = true) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.vehicle_make)) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.MAKE_SEARCH_FIELD),
                    placeholder = { Text(stringResource(R.string.vehicle_make_search)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Each make is its own key, so the array must not list the same make twice, or
                    // LazyColumn throws on the duplicate key.
                    items(filtered, key = { it }) { make ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = make == selected,
                                    onClick = { selected = make },
                                    role = Role.RadioButton,
                                )
                                .padding(vertical = 4.dp)
                                .testTag(TestTags.makeItem(make)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the row's selectable handles the tap. The
                            // button only mirrors whether this make is the selected one.
                            RadioButton(selected = make == selected, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            Text(make, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
                HorizontalDivider()
                // This row calls onOtherSelected directly, without Confirm, and does not pass on
                // the make marked in this dialog.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOtherSelected)
                        .padding(vertical = 12.dp)
                        .testTag(TestTags.MAKE_CUSTOM_ROW),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.vehicle_make_custom), style = MaterialTheme.typography.bodyLarge)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { selected?.let(onMakeSelected) },
                enabled = selected != null,
                modifier = Modifier.testTag(TestTags.MAKE_PICKER_CONFIRM),
            ) {
                // Confirm is enabled only while a make is selected, and it passes that make on.
                // Filtering does not clear the selection, so Confirm can send a make the current
                // search hides.
                Text(stringResource(R.string.action_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

/**
 * Asks for a make that is not in the list, up to 50 characters; Confirm hands the trimmed
 * text to [onConfirm].
 */
@Composable
fun CustomMakeDialog(
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) = CustomEntryDialog(
    title = stringResource(R.string.vehicle_make_custom),
    label = stringResource(R.string.vehicle_make),
    fieldTag = TestTags.CUSTOM_MAKE_INPUT,
    maxLength = MAX_CUSTOM_MAKE_LENGTH,
    onConfirm = onConfirm,
    onDismiss = onDismiss,
)
