/*
 * Renders one vehicle's detail screen from the view model's state. Most user actions go back as
 * VehicleDetailEvent values; back navigation pops the back stack directly, and the overflow menu's
 * open flag is kept locally. Two launched effects run beside the UI: one restarts whenever
 * state.error changes to show that error, and the other starts once and handles the view model's
 * effects with the back stack. Write actions go through onWrite, which checks isReadOnly at tap
 * time. Read-only controls stay clickable but look dimmed and carry a spoken hint. The body
 * switches between a spinner and VehicleDetailContent, which builds the record list.
 */
package com.calreza.ui.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.CalrezaApplication
import com.calreza.R
import com.calreza.data.model.Vehicle
import com.calreza.domain.model.RecordWithCategory
import com.calreza.ui.TestTags
import com.calreza.ui.components.ConfirmDeleteDialog
import com.calreza.ui.components.EmptyStateView
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.PaywallStatusCard
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.util.ViewModelFactory
import com.calreza.util.DateFormatter
import java.text.NumberFormat

/**
 * Shows one vehicle and its service records, newest first and grouped by year.
 * Records that could not be read are listed as error rows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehicleDetailScreen(
    vehicleId: String,
    backStack: NavBackStack<NavKey>,
    viewModel: VehicleDetailViewModel =
        viewModel(
            factory =
                ViewModelFactory(
                    LocalContext.current.applicationContext as CalrezaApplication,
                    mapOf("vehicleId" to vehicleId),
                ),
        ),
) {
    // Kept as a State object, not just its value, so ShowVehicleDetailError reads state.value when
    // it runs rather than a snapshot taken when it was built. Collection pauses while the
    // lifecycle is below STARTED.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    // This is a delegated local, so each read of state calls stateDelegate.value. The onWrite and
    // semantics lambdas therefore see the state that is current at the moment they run.
    val state by stateDelegate
    // Remembered so that one host survives recomposition. The same instance goes to the scaffold,
    // which displays snackbars, and to the error effect, which posts them.
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics blocks below.
    val disabledDescription = stringResource(R.string.disabled_upgrade_description)
    // Held with plain remember, not in the view model, so the flag is lost when the screen leaves
    // composition or the activity is recreated; that only closes the menu.
    var menuExpanded by remember { mutableStateOf(false) }

    // Show the error in a snackbar, then clear it
    LaunchedEffect(state.error, ShowVehicleDetailError(stateDelegate, snackbarHostState, viewModel))

    // Navigation effects
    LaunchedEffect(Unit, HandleVehicleDetailEffects(viewModel, backStack))

    // Writes while read-only open the paywall sheet instead.
    val onWrite: (VehicleDetailEvent) -> Unit = { event ->
        if (state.isReadOnly) {
            // Checked on every call, not once. If isReadOnly flips while the screen is open, the
            // same button switches between sending its own event and sending
            // BlockedWriteAttempted.
            viewModel.onEvent(VehicleDetailEvent.BlockedWriteAttempted)
        } else {
            viewModel.onEvent(event)
        }
    }

    // The dialog is shown for as long as the flag stays set; only a state update that clears
    // confirmDeleteVehicle removes it. A null vehicle yields an empty name in the message.
    if (state.confirmDeleteVehicle) {
        ConfirmDeleteDialog(
            message = stringResource(R.string.vehicle_delete_confirm, state.vehicle?.nickname.orEmpty()),
            onConfirm = { viewModel.onEvent(VehicleDetailEvent.ConfirmDeleteVehicle) },
            onDismiss = { viewModel.onEvent(VehicleDetailEvent.DismissDeleteVehicle) },
        )
    }

    // Only the presence of an id is tested here. ConfirmDeleteRecord carries no id, so the record
    // removed is whichever one the view model holds.
    if (state.confirmDeleteRecordId != null) {
        ConfirmDeleteDialog(
            message = stringResource(R.string.record_delete_confirm),
            onConfirm = { viewModel.onEvent(VehicleDetailEvent.ConfirmDeleteRecord) },
            onDismiss = { viewModel.onEvent(VehicleDetailEvent.DismissDeleteRecord) },
        )
    }

    // The paywall sheet follows state.showPaywallSheet. Closing it only sends DismissPaywallSheet,
    // and the sheet stays until that flag turns false in a later state.
    PaywallScaffold(
        snackbarHostState = snackbarHostState,
        showPaywallSheet = state.showPaywallSheet,
        isPremiumPending = state.isPremiumPending,
        onDismissPaywallSheet = { viewModel.onEvent(VehicleDetailEvent.DismissPaywallSheet) },
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = state.vehicle?.nickname.orEmpty(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag(TestTags.SCREEN_TITLE),
                    )
                },
                navigationIcon = {
                    TopBarBackButton(onClick = { backStack.removeLastOrNull() })
                },
                actions = {
                    IconButton(
                        onClick = { onWrite(VehicleDetailEvent.EditVehicle) },
                        modifier =
                            Modifier
                                .testTag(TestTags.EDIT_BUTTON)
                                .semantics { if (state.isReadOnly) stateDescription = disabledDescription },
                    ) {
                        // The icon is only dimmed when read-only. The button stays enabled, so a
                        // tap still reaches onWrite and becomes BlockedWriteAttempted.
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = stringResource(R.string.vehicle_edit),
                            tint = writeTint(state.isReadOnly),
                        )
                    }
                    Box {
                        // This button is not gated by onWrite: the menu opens even when read-only,
                        // and only its delete item is checked.
                        IconButton(
                            onClick = { menuExpanded = true },
                            modifier = Modifier.testTag(TestTags.MORE_OPTIONS_BUTTON),
                        ) {
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.action_more))
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // menuExpanded is cleared before onWrite, so the menu closes whether
                            // the delete goes on to the confirm dialog or is turned into
                            // BlockedWriteAttempted.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.vehicle_delete)) },
                                leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                                onClick = {
                                    menuExpanded = false
                                    onWrite(VehicleDetailEvent.RequestDeleteVehicle)
                                },
                                modifier =
                                    Modifier
                                        .testTag(TestTags.DELETE_BUTTON)
                                        .semantics { if (state.isReadOnly) stateDescription = disabledDescription },
                            )
                        }
                    }
                },
                colors = appTopAppBarColors(),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { onWrite(VehicleDetailEvent.AddRecord) },
                modifier =
                    Modifier
                        .testTag(TestTags.ADD_RECORD_FAB)
                        .semantics {
                            // stateDescription is set only while read-only, so a screen reader
                            // announces the upgrade hint on a button that still acts.
                            if (state.isReadOnly) stateDescription = disabledDescription
                            role = Role.Button
                        },
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor =
                    if (state.isReadOnly) {
                        // A 0.38 alpha makes the label and icon look disabled, matching writeTint.
                        // The container color and the click handler stay as they are.
                        MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.38f)
                    } else {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                text = { Text(stringResource(R.string.record_add)) },
            )
        },
    ) { padding ->
        val vehicle = state.vehicle
        // The spinner shows only before any vehicle has loaded, so a later reload with a vehicle
        // present keeps the content on screen. If loading ends with no vehicle, the content shows
        // without a header and the title is blank.
        if (state.isLoading && vehicle == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            // onEvent receives reads such as SelectRecord and the upgrade tap unfiltered; onWrite
            // is the read-only-gated path used for deletes.
            VehicleDetailContent(
                state = state,
                padding = padding,
                onEvent = viewModel::onEvent,
                onWrite = onWrite,
            )
        }
    }
}

/**
 * Lays out, in order: the vehicle header, the paywall card when read-only, the empty-state view,
 * then each year's header followed by its records.
 */
@Composable
private fun VehicleDetailContent(
    state: VehicleDetailState,
    padding: PaddingValues,
    onEvent: (VehicleDetailEvent) -> Unit,
    onWrite: (VehicleDetailEvent) -> Unit,
) {
    val vehicle = state.vehicle

    // Years from the ISO date, highest first; records keep the repository's newest-first order.
    val recordsByYear =
        state.records
            .groupBy { yearOf(it.record.date) }
            .entries
            .sortedWith(IntKeyDescendingComparator())
    // Empty when the vehicle or its unit is missing, in which case the odometer text ends in a
    // trailing space.
    val unitLabel = vehicle?.odometerUnit?.label.orEmpty()

    // Every item gets a key. LazyColumn throws on duplicate keys, so two records with the same id
    // in state.records would crash the list. The prefixes keep record and year keys apart from the
    // fixed keys.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        // Bottom padding keeps the last row clear of the FAB.
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header is skipped while the vehicle is null.
        if (vehicle != null) {
            item(key = "vehicle_header") { VehicleHeader(vehicle) }
        }
        // The card's upgrade button sends BlockedWriteAttempted directly, which is the same event
        // a blocked write produces.
        if (state.isReadOnly) {
            item(key = "paywall_status_card") {
                PaywallStatusCard(
                    isPendingPurchase = state.isPremiumPending,
                    onUpgradeClick = { onEvent(VehicleDetailEvent.BlockedWriteAttempted) },
                )
            }
        }
        // Not shown while loading, so an empty list during a load renders only the header and the
        // paywall card.
        if (state.records.isEmpty() && !state.isLoading) {
            item(key = "records_empty") {
                EmptyStateView(
                    icon = Icons.Outlined.Build,
                    text = stringResource(R.string.record_empty),
                    modifier = Modifier.padding(top = 32.dp),
                )
            }
        }
        // Example: dates 2024-03-01, 2023-11-05 and a blank date give groups 2024, 2023 and 0.
        // yearOf takes the text before the first '-' and falls back to 0 when that is not a
        // number, so no year is ever negative.
        for ((year, records) in recordsByYear) {
            // Records without a readable year (e.g. unreadable files) come last, without a header.
            if (year > 0) {
                // One header per year. groupBy makes each year a single entry, so this key is
                // unique.
                item(key = "year_$year") {
                    Text(
                        text = year.toString(),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
            // Tapping a row sends SelectRecord directly, while the delete icon goes through
            // onWrite and is therefore gated by isReadOnly.
            items(records, key = { "record_${it.record.id}" }) { item ->
                RecordRow(
                    item = item,
                    unitLabel = unitLabel,
                    isReadOnly = state.isReadOnly,
                    onClick = { onEvent(VehicleDetailEvent.SelectRecord(item.record.id)) },
                    onDelete = { onWrite(VehicleDetailEvent.RequestDeleteRecord(item.record.id)) },
                )
            }
        }
    }
}

/** Year of an ISO date (yyyy-MM-dd), or 0 when the date has none. */
private fun yearOf(isoDate: String): Int = isoDate.substringBefore('-').toIntOrNull() ?: 0

/**
 * Shared by the edit icon and each row's delete icon. It is composable only because it reads
 * MaterialTheme.
 */
@Composable
private fun writeTint(isReadOnly: Boolean) =
    if (isReadOnly) {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

/**
 * Shows make, model and year on one line, then rows for the VIN and licence plate. Each piece is
 * left out when it is null or blank.
 */
@Composable
private fun VehicleHeader(vehicle: Vehicle) {
    // Example: make "Ford", a blank model and year 2019 give "Ford • 2019". The year is only
    // null-checked, since it is turned into text from its own value.
    val info =
        listOfNotNull(
            vehicle.make?.takeIf { it.isNotBlank() },
            vehicle.model?.takeIf { it.isNotBlank() },
            vehicle.year?.toString(),
        ).joinToString(" • ")
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // When make, model and year are all absent, info is empty and the line is skipped.
        if (info.isNotBlank()) {
            Text(
                text = info,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        vehicle.vin?.takeIf { it.isNotBlank() }?.let {
            LabelledValue(label = stringResource(R.string.vehicle_vin), value = it)
        }
        vehicle.licensePlate?.takeIf { it.isNotBlank() }?.let {
            LabelledValue(label = stringResource(R.string.vehicle_license_plate), value = it)
        }
    }
}

@Composable
private fun LabelledValue(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows one record as a card: the category, the date with the odometer, and an optional cost. An
 * error record shows an error title with its raw message instead. The delete icon is present in
 * both cases.
 */
@Composable
private fun RecordRow(
    item: RecordWithCategory,
    unitLabel: String,
    isReadOnly: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val record = item.record
    // Tagged with the record id so tests can find each row.
    val rowModifier = Modifier.fillMaxWidth().testTag(TestTags.recordItem(record.id))
    val colors =
        if (item.isError) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        } else {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        }
    // The content is built once and placed into either a plain or a clickable Card below, so both
    // variants share one layout.
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the remaining width, which keeps the delete icon at the row's end
            // however long the text is.
            Column(modifier = Modifier.weight(1f)) {
                if (item.isError) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.ErrorOutline,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = stringResource(R.string.record_error),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                    // The raw error text is capped at two lines and skipped when it is null or
                    // blank.
                    item.rawError?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                } else {
                    Text(
                        text = item.categoryLabel,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(2.dp))
                    // NumberFormat.getInstance() uses the default locale, so 12345 shows as 12,345
                    // in English locales and with other separators elsewhere.
                    Text(
                        text =
                            DateFormatter.toDisplay(record.date) + " • " +
                                NumberFormat.getInstance().format(record.odometer) + " " + unitLabel,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    record.cost?.let { cost ->
                        Spacer(Modifier.height(2.dp))
                        // String.format also uses the default locale. Cost 12.5 with currency EUR
                        // gives "12.50 EUR" in English, and without a currency just "12.50".
                        Text(
                            text = if (!record.currency.isNullOrBlank()) "%.2f %s".format(cost, record.currency) else "%.2f".format(cost),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
            // Delete is always shown, even on error rows. While read-only it is dimmed but still
            // active.
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = stringResource(R.string.record_delete),
                    tint = writeTint(isReadOnly),
                )
            }
        }
    }
    // An unreadable record cannot be opened, only deleted.
    if (item.isError) {
        Card(modifier = rowModifier, colors = colors) { content() }
    } else {
        // Only readable records get onClick, which sends SelectRecord with this record's id.
        Card(onClick = onClick, modifier = rowModifier, colors = colors) { content() }
    }
}
