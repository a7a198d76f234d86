/*
 * Renders the category management screen from a view model's state flow and sends a
 * CategoriesEvent for each user action. Only the add dialog's visibility and a save-pending flag
 * live in local state; everything else, including the pending delete and both error messages,
 * comes from the view model. The add dialog closes by watching state: a save sets the flag, and
 * the dialog hides once the label comes back empty. Predefined and custom categories are shown as
 * two grouped runs of rows, each row shaped by cardShape from its position in its group.
 */
package com.calreza.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.ui.components.ConfirmDeleteDialog
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.util.ViewModelFactory

// Edge rows keep the large corner; interior joins use the small one so
// adjacent rows read as one continuous card.
private val LargeCorner = 24.dp
private val SmallCorner = 4.dp

/**
 * Picks corners from a row's position in its group. For three rows, index 0 gets large top and
 * small bottom corners, index 1 gets small corners all round, and index 2 gets small top and large
 * bottom corners. A lone row is both first and last, so it gets large corners everywhere.
 */
internal fun cardShape(
    isFirst: Boolean,
    isLast: Boolean,
): RoundedCornerShape = when {
    isFirst && isLast -> RoundedCornerShape(LargeCorner)
    isFirst -> RoundedCornerShape(
        topStart = LargeCorner,
        topEnd = LargeCorner,
        bottomStart = SmallCorner,
        bottomEnd = SmallCorner,
    )
    isLast -> RoundedCornerShape(
        topStart = SmallCorner,
        topEnd = SmallCorner,
        bottomStart = LargeCorner,
        bottomEnd = LargeCorner,
    )
    else -> RoundedCornerShape(SmallCorner)
}

/**
 * Category management screen. Lists the predefined categories and the
 * user's custom categories; custom categories can be added via a dialog
 * and removed after a confirmation that mentions how many records use them.
 * Adding is disabled while the state is read-only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    backStack: NavBackStack<NavKey>,
    viewModel: CategoriesViewModel = viewModel(
        factory = ViewModelFactory(LocalContext.current.applicationContext as CalrezaApplication),
    ),
) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the screen's lifecycle is below STARTED,
    // so state updates made in the background are picked up on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var showAddDialog by remember { mutableStateOf(false) }
    // Save keeps the dialog open until the add ends: success clears the label and closes it, a
    // failure leaves the error shown in it.
    var addRequested by remember { mutableStateOf(false) }
    // Runs again whenever the label or the add error changes, which is how the result of an
    // AddCategory event reaches this screen.
    LaunchedEffect(state.newLabel, state.addError) {
        // The dialog closes only when a save was requested. If the label is emptied by typing or
        // by a dismiss, addRequested is false and the dialog stays as it is.
        if (addRequested && state.newLabel.isEmpty()) showAddDialog = false
        // Resets the flag once the add ends either way, so a later edit that empties the label is
        // not taken for a successful save.
        if (state.newLabel.isEmpty() || state.addError != null) addRequested = false
    }

    // A failed delete is reported once in the snackbar and then cleared.
    LaunchedEffect(state.deleteError) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so DismissError is
        // sent only after the message has been shown. If deleteError changes first, this effect is
        // cancelled and restarted with the new value.
        state.deleteError?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.onEvent(CategoriesEvent.DismissError)
        }
    }

    // The confirmation dialog is driven only by pendingDeleteId in state, so it closes when the
    // view model clears that id, not through a local flag.
    if (state.pendingDeleteId != null) {
        // Looks up the label only among custom categories. If no row matches the id, an empty
        // label is used.
        val label = state.custom.find { category -> category.id == state.pendingDeleteId }?.label.orEmpty()
        // With, say, three records using the category, the quantity string is picked by 3 and gets
        // the label and 3 as format arguments. With zero records, a plain message without a count
        // is used.
        val message = if (state.pendingDeleteRecordCount > 0) {
            context.resources.getQuantityString(
                R.plurals.category_delete_confirm_with_count,
                state.pendingDeleteRecordCount,
                label,
                state.pendingDeleteRecordCount,
            )
        } else {
            stringResource(R.string.category_delete_confirm, label)
        }
        ConfirmDeleteDialog(
            message = message,
            onConfirm = { viewModel.onEvent(CategoriesEvent.ConfirmDelete) },
            onDismiss = { viewModel.onEvent(CategoriesEvent.DismissDelete) },
        )
    }

    // Both dismiss paths send an empty label before hiding the dialog, so it opens blank next
    // time. Save stays disabled while the label is blank, and the field shows addError as its
    // supporting text.
    if (showAddDialog) {
        AlertDialog(
            onDismissRequest = {
                viewModel.onEvent(CategoriesEvent.LabelChanged(""))
                showAddDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        addRequested = true
                        viewModel.onEvent(CategoriesEvent.AddCategory)
                    },
                    enabled = state.newLabel.isNotBlank(),
                    modifier = Modifier.testTag("SaveButton"),
                ) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.onEvent(CategoriesEvent.LabelChanged(""))
                    showAddDialog = false
                }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.category_custom_label)) },
            text = {
                OutlinedTextField(
                    value = state.newLabel,
                    onValueChange = { viewModel.onEvent(CategoriesEvent.LabelChanged(it)) },
                    modifier = Modifier.testTag("CategoryNameField"),
                    label = { Text(stringResource(R.string.category_custom_label)) },
                    isError = state.addError != null,
                    supportingText = if (state.addError != null) {
                        { Text(state.addError!!) }
                    } else {
                        null
                    },
                    singleLine = true,
                )
            },
        )
    }

    // The back button pops the last entry off the navigation back stack. It does nothing if the
    // stack is empty.
    PaywallScaffold(
        snackbarHostState = snackbarHostState,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.categories_title)) },
                navigationIcon = {
                    TopBarBackButton(onClick = { backStack.removeLastOrNull() })
                },
                colors = appTopAppBarColors(),
            )
        },
        Modifier,
        false,
        false,
        {},
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            item {
                Text(
                    text = stringResource(R.string.categories_predefined),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // The group size is read once so that each row can tell whether it is last. With four
            // predefined rows, only index 3 gets isLast.
            val predTotal = state.predefined.size
            // Rows are keyed by category id, and LazyColumn rejects duplicate keys, so ids must be
            // unique across the predefined and custom lists together.
            itemsIndexed(state.predefined, key = { _, it -> it.id }) { index, row ->
                CategoryRow(
                    row = row,
                    isEditable = false,
                    isFirst = index == 0,
                    isLast = index == predTotal - 1,
                    onDelete = null,
                )
            }
            item {
                Spacer(modifier = Modifier.height(16.dp))
            }
            item {
                Text(
                    text = stringResource(R.string.categories_custom),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            val customTotal = state.custom.size
            // Custom rows always get a delete callback, but they are editable only when the state
            // is not read-only. RequestDelete starts the confirmation flow handled above.
            itemsIndexed(state.custom, key = { _, it -> it.id }) { index, row ->
                CategoryRow(
                    row = row,
                    isEditable = !state.isReadOnly,
                    isFirst = index == 0,
                    isLast = index == customTotal - 1,
                    onDelete = { viewModel.onEvent(CategoriesEvent.RequestDelete(row.id)) },
                )
            }
            // Opening the add dialog is purely local. Nothing reaches the view model until the
            // label is edited or saved.
            item {
                OutlinedButton(
                    onClick = { showAddDialog = true },
                    enabled = !state.isReadOnly,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("AddCategoryButton"),
                ) { Text(stringResource(R.string.category_add_custom)) }
            }
        }
    }
}
