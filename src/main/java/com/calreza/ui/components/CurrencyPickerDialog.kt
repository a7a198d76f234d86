/*
 * Builds a dialog for picking a currency from every code that java.util.Currency knows, narrowed
 * by a search field. A tap on a row hands its code to onSelect at once, so the dialog has no
 * Confirm button. A separate row leads to CustomCurrencyDialog through onOther for codes outside
 * that list. Both dialogs only report choices. Closing them is left to the caller.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.calreza.R
import com.calreza.ui.TestTags
import java.util.Currency
import java.util.Locale

/**
 * Searchable list of the currencies java.util.Currency knows, by code and name. Tapping one
 * hands its code to [onSelect]; the "Other currency" row calls [onOther].
 */
@Composable
fun CurrencyPickerDialog(
    current: String,
    onSelect: (String) -> Unit,
    onOther: () -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the search text when the activity is recreated, such as on rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // Built once while the dialog stays in the composition: codes sorted alphabetically, each
    // paired with its display name in the default locale.
    val currencies = remember {
        val locale = Locale.getDefault()
        Currency.getAvailableCurrencies()
            .sortedBy { it.currencyCode }
            .map { it.currencyCode to it.getDisplayName(locale) }
    }
    // Recomputed only when the query changes. The trimmed query matches part of the code or of the
    // name, ignoring case. For example, "eur" keeps EUR, and "  dollar " keeps every currency
    // whose name contains "dollar". A blank query keeps all of them, since every string contains
    // the empty string.
    val filtered = remember(currencies, query) {
        val q = query.trim()
        currencies.filter { (code, name) ->
            code.contains(q, ignoreCase = true) || name.contains(q, ignoreCase = true)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_currency)) },
        text = {
            Column {
                // Each keystroke updates query, which reruns the filter above.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.CURRENCY_SEARCH_FIELD),
                    placeholder = { Text(stringResource(R.string.settings_currency_search)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // heightIn caps the list at 320dp, so the search field and the Other row below
                // stay on screen however many currencies match.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Currency codes are unique within the available set, so they serve as stable
                    // item keys.
                    items(filtered, key = { it.first }) { (code, name) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = code == current,
                                    onClick = { onSelect(code) },
                                    role = Role.RadioButton,
                                )
                                .padding(vertical = 4.dp)
                                .testTag(TestTags.currencyItem(code)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the row above handles the click, which
                            // leaves it as the only click target. The radio button only shows
                            // whether this code equals current.
                            RadioButton(selected = code == current, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            // The code comes first in the larger style, with the localized name
                            // under it in a muted colour.
                            Column {
                                Text(code, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    name,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                HorizontalDivider()
                // Kept outside the LazyColumn, so this row stays visible even when the search
                // matches nothing.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOther)
                        .padding(vertical = 12.dp)
                        .testTag(TestTags.CURRENCY_CUSTOM_ROW),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.currency_custom), style = MaterialTheme.typography.bodyLarge)
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

/** Asks for a currency that is not in the list; Confirm hands the trimmed text to [onConfirm]. */
@Composable
fun CustomCurrencyDialog(
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) = CustomEntryDialog(
    title = stringResource(R.string.currency_custom),
    label = stringResource(R.string.record_currency),
    fieldTag = TestTags.CUSTOM_CURRENCY_FIELD,
    maxLength = null,
    onConfirm = onConfirm,
    onDismiss = onDismiss,
)
