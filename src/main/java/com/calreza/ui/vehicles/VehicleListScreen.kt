/*
 * Renders the vehicle garage screen: it collects the view model's state, shows the delete,
 * pending-purchase and consent dialogs, and lays out a collapsing app bar, an add button and a
 * list of vehicle cards, loading skeletons or an empty view. User actions go to the view model as
 * events, and navigation comes back as one-shot effects that are applied to the back stack. A
 * single LazyListState is shared by the scroll-to-top effect and the add button's expand/collapse
 * logic. Cards in the list are shaped by their position so consecutive cards read as one grouped
 * block.
 */
package com.calreza.ui.vehicles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.ui.components.ConfirmDeleteDialog
import com.calreza.ui.components.EmptyStateView
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.PaywallStatusCard
import com.calreza.ui.components.shimmerBrush
import com.calreza.ui.components.DismissablePendingDialog
import com.calreza.ui.TestTags
import com.calreza.ui.navigation.AddVehicle
import com.calreza.ui.navigation.Settings
import com.calreza.ui.navigation.Setup
import com.calreza.ui.navigation.VehicleDetail
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.util.ViewModelFactory

/**
 * Outer corners of the grouped card block use the large radius and the joins between neighbouring
 * cards use the small one.
 */
private val LargeCorner = 24.dp
private val SmallCorner = 4.dp

// True while the list is being scrolled towards its start (or not scrolled at all).
@Composable
private fun LazyListState.isScrollingUp(): Boolean {
    // Both previous values are remembered per list state, so handing in a different LazyListState
    // restarts tracking from that state's current position.
    var previousIndex by remember(this) { mutableIntStateOf(firstVisibleItemIndex) }
    var previousScrollOffset by remember(this) { mutableIntStateOf(firstVisibleItemScrollOffset) }
    return remember(this) {
        derivedStateOf {
            // Direction is decided by item index when it changed, otherwise by pixel offset within
            // the same item, and the new value is stored as the comparison is made; for example
            // previousIndex 3 and firstVisibleItemIndex 2 yields true and stores 2, while an
            // unchanged offset counts as scrolling up because of the >= comparison.
            if (previousIndex != firstVisibleItemIndex) {
                (previousIndex > firstVisibleItemIndex)
                    .also { previousIndex = firstVisibleItemIndex }
            } else {
                (previousScrollOffset >= firstVisibleItemScrollOffset)
                    .also { previousScrollOffset = firstVisibleItemScrollOffset }
            }
        }
    }.value
}

/**
 * Picks corners from the card's position; for a single card all four corners are 24dp, a first
 * card gets 24dp on top and 4dp below, a last card the reverse, and middle cards 4dp all round.
 */
private fun cardShape(isFirst: Boolean, isLast: Boolean) = when {
    isFirst && isLast -> RoundedCornerShape(LargeCorner)
    isFirst -> RoundedCornerShape(LargeCorner, LargeCorner, SmallCorner, SmallCorner)
    isLast -> RoundedCornerShape(SmallCorner, SmallCorner, LargeCorner, LargeCorner)
    else -> RoundedCornerShape(SmallCorner)
}

/**
 * The default view model comes from a factory built on the application context, so the cast throws
 * ClassCastException if the application is not a CalrezaApplication.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList")
@Composable
fun VehicleListScreen(
    backStack: NavBackStack<NavKey>,
    viewModel: VehicleListViewModel = viewModel(
        factory = ViewModelFactory(
            (LocalContext.current.applicationContext as CalrezaApplication),
        ),
    ),
    listState: LazyListState = rememberLazyListState(),
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // screen shows the last collected state on return.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The effect reruns whenever either flag changes and jumps to the first item only once loading
    // is done and the list is writable; in read-only mode the scroll position is left as it is.
    LaunchedEffect(state.isLoading, state.isReadOnly) {
        if (!state.isReadOnly && !state.isLoading) {
            listState.scrollToItem(0)
        }
    }

    // Together with the nestedScroll modifier on the scaffold, this makes the large app bar
    // collapse as the list scrolls and expand again only when the list is back at its top.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Read here because the semantics block below is not composable and cannot call stringResource
    // itself.
    val disabledDescription = stringResource(R.string.disabled_upgrade_description)
    // Remembered so the same host survives recomposition; it is handed to PaywallScaffold.
    val snackbarHostState = remember { SnackbarHostState() }

    // Forward navigation requests from the view model to the back stack.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once when the screen enters composition and is
        // cancelled when it leaves.
        viewModel.effects.collect { effect ->
            when (effect) {
                is VehicleListEffect.NavigateToVehicle -> backStack.add(VehicleDetail(effect.vehicleId))
                VehicleListEffect.NavigateToAddVehicle -> backStack.add(AddVehicle)
                VehicleListEffect.NavigateToSettings -> backStack.add(Settings)
                // No vault: Setup replaces the list instead of stacking on top of it.
                VehicleListEffect.NavigateToSetup -> {
                    // Clearing first leaves Setup as the only entry, so pressing back from Setup
                    // does not return to this list.
                    backStack.clear()
                    backStack.add(Setup)
                }
            }
        }
    }

    // The dialog is shown as long as an id is pending; if no loaded vehicle has that id, the
    // message is formatted with an empty nickname.
    state.confirmDeleteVehicleId?.let {
        val nickname = state.vehicles.find { v -> v.id == it }?.nickname.orEmpty()
        ConfirmDeleteDialog(
            message = stringResource(R.string.vehicle_delete_confirm, nickname),
            onConfirm = { viewModel.onEvent(VehicleListEvent.ConfirmDeleteVehicle) },
            onDismiss = { viewModel.onEvent(VehicleListEvent.DismissDeleteConfirm) },
        )
    }
    // In read-only mode the pending state is shown by the status card in the list instead of this
    // dialog.
    DismissablePendingDialog(visible = state.isPremiumPending && !state.isReadOnly)

    // Enable, Not now and dismissing outside the dialog each send their own event, so the view
    // model can tell an explicit refusal from a dismissal.
    if (state.showConsentDialog) {
        AlertDialog(
            modifier = Modifier.testTag(TestTags.CONSENT_DIALOG),
            onDismissRequest = { viewModel.onEvent(VehicleListEvent.DismissConsentDialog) },
            title = { Text(stringResource(R.string.consent_dialog_title)) },
            text = { Text(stringResource(R.string.settings_crash_reporting_subtitle)) },
            confirmButton = {
                TextButton(onClick = { viewModel.onEvent(VehicleListEvent.ConsentEnabled) }) {
                    Text(stringResource(R.string.consent_dialog_enable))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.onEvent(VehicleListEvent.ConsentNotNow) }) {
                    Text(stringResource(R.string.consent_dialog_not_now))
                }
            },
        )
    }

    // The content lambda's padding accounts for the top bar and is applied to both the empty view
    // and the list.
    PaywallScaffold(
        snackbarHostState = snackbarHostState,
        topBar = {
            LargeTopAppBar(
                title = { Text(stringResource(R.string.my_garage)) },
                actions = {
                    IconButton(onClick = { viewModel.onEvent(VehicleListEvent.OpenSettings) }, modifier = Modifier.testTag(TestTags.SETTINGS_BUTTON)) {
                        Icon(Icons.Outlined.Settings, contentDescription = null)
                    }
                },
                colors = appTopAppBarColors(),
                scrollBehavior = scrollBehavior
            )
        },
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        showPaywallSheet = state.showPaywallSheet,
        isPremiumPending = state.isPremiumPending,
        onDismissPaywallSheet = { viewModel.onEvent(VehicleListEvent.DismissPaywallSheet) },
        floatingActionButton = {
            val isExpanded = listState.firstVisibleItemIndex == 0 || listState.isScrollingUp()
            if (state.isReadOnly) {
                // The read-only button is still clickable so it can trigger the blocked-write
                // flow; its content is drawn at 38% alpha with a block icon, and the semantics
                // announce the disabled description while keeping the button role. It stays
                // expanded on the first item or while scrolling up, and shrinks to its icon when
                // scrolling down further in.
                ExtendedFloatingActionButton(
                    onClick = { viewModel.onEvent(VehicleListEvent.BlockedWriteAttempted) },
                    modifier = Modifier
                        .testTag(TestTags.ADD_VEHICLE_FAB)
                        .semantics {
                            stateDescription = disabledDescription
                            role = Role.Button
                        },
                    expanded = isExpanded,
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.38f),
                    icon = { Icon(Icons.Outlined.Block, contentDescription = null) },
                    text = { Text(stringResource(R.string.vehicle_add)) },
                )
            } else {
                // Writable variant with the same expand rule and test tag as the read-only one, so
                // tests find the button in both modes.
                ExtendedFloatingActionButton(
                    onClick = { viewModel.onEvent(VehicleListEvent.AddVehicle) },
                    modifier = Modifier.testTag(TestTags.ADD_VEHICLE_FAB),
                    expanded = isExpanded,
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    text = { Text(stringResource(R.string.vehicle_add)) },
                )
            }
        },
    ) { padding ->
        if (state.vehicles.isEmpty() && !state.isLoading) {
            // The empty view appears only after loading; while loading, skeletons are shown even
            // though the vehicle list is still empty.
            EmptyStateView(
                icon = Icons.Outlined.DirectionsCar,
                text = stringResource(R.string.vehicle_empty),
                modifier = Modifier.padding(padding),
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                if (state.isLoading) {
                    // The four list values are ignored and only the index is used; the isLast
                    // check against 3 must change together with the list size.
                    itemsIndexed(listOf(0, 1, 2, 3)) { index, _ ->
                        val isFirst = index == 0
                        val isLast = index == 3
                        VehicleCardSkeleton(
                            shape = cardShape(isFirst, isLast),
                            showDivider = !isLast,
                        )
                    }
                } else {
                    if (state.isReadOnly) {
                        // A fixed key keeps the status card's identity separate from the
                        // vehicle-id keys, and the spacers give it 8dp of space above and below.
                        item(key = "paywall_status_card") {
                            Spacer(Modifier.height(8.dp))
                            PaywallStatusCard(
                                isPendingPurchase = state.isPremiumPending,
                                onUpgradeClick = { viewModel.onEvent(VehicleListEvent.BlockedWriteAttempted) },
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                    }

                    // The status card is not counted in these indices, so the first vehicle is
                    // still index 0; with three vehicles, index 0 is top-rounded, 1 uses small
                    // corners, and 2 is bottom-rounded with no divider.
                    val total = state.vehicles.size
                    // Keys are vehicle ids, which must be unique within the list or LazyColumn
                    // throws at runtime.
                    itemsIndexed(state.vehicles, key = { _, v -> v.id }) { index, vehicle ->
                        val isFirst = index == 0
                        val isLast = index == total - 1
                        VehicleCard(
                            item = vehicle,
                            onClick = { viewModel.onEvent(VehicleListEvent.SelectVehicle(vehicle.id)) },
                            shape = cardShape(isFirst, isLast),
                            showDivider = !isLast,
                            modifier = Modifier.testTag(TestTags.vehicleItem(vehicle.id)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses the same card colors, padding and divider rule as VehicleCard, with three bars in place of
 * the nickname, info and service lines, so the layout changes little when data arrives.
 */
@Composable
private fun VehicleCardSkeleton(shape: Shape, showDivider: Boolean) {
    // One brush is shared by all three bars so they animate together.
    val brush = shimmerBrush()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Box(Modifier.width(160.dp).height(18.dp).background(brush, RoundedCornerShape(4.dp)))
                Spacer(Modifier.height(6.dp))
                Box(Modifier.width(120.dp).height(14.dp).background(brush, RoundedCornerShape(4.dp)))
                Spacer(Modifier.height(6.dp))
                Box(Modifier.width(100.dp).height(12.dp).background(brush, RoundedCornerShape(4.dp)))
            }
            if (showDivider) {
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceContainerHigh)
            }
        }
    }
}

/**
 * Shows the nickname, an optional make/model/year line and a service status row; onClick only
 * reports the tap, and the caller decides what it means.
 */
@Composable
private fun VehicleCard(
    item: VehiclePreview,
    onClick: () -> Unit,
    shape: Shape,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
) {
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(
                    text = item.nickname,
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                )

                // Blank parts are dropped before joining; for example make "Ford", a blank model
                // and year "2018" give "Ford • 2018".
                val info = listOfNotNull(
                    item.make.takeIf { it.isNotBlank() },
                    item.model.takeIf { it.isNotBlank() },
                    item.year.takeIf { it.isNotBlank() },
                ).joinToString(" • ")

                // When every part is blank the joined text is empty, so both the line and its
                // spacer are skipped.
                if (info.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = info,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot and the text below follow the same null check: tertiary color with
                    // the formatted date when a last service date exists, outline color with the
                    // no-service text otherwise.
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(
                                if (item.lastServiceDate != null) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.outlineVariant,
                                CircleShape,
                            ),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = if (item.lastServiceDate != null) stringResource(R.string.vehicle_last_service, item.lastServiceDate) else stringResource(R.string.vehicle_no_service),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The divider separates this card from the next and is left out for the last card,
            // matching the rounded bottom corners.
            if (showDivider) {
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceContainerHigh)
            }
        }
    }
}
