/*
 * Shows the detail view of one service record and sends each user action to RecordDetailViewModel
 * as a RecordDetailEvent. The view model is built from the application plus a map holding the
 * vehicle and record ids. Its state flow is collected with lifecycle awareness, and the body stays
 * empty until that state carries a record. Two launched effects run beside the layout: one is
 * keyed on the current error, and the other is keyed on Unit and handles effects using the view
 * model, back stack and context. A separate preview draws the same layout from fixed sample data
 * without a view model.
 */
package com.calreza.ui.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import coil.compose.AsyncImage
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.data.model.AttachmentMeta
import com.calreza.data.model.WorkItem
import com.calreza.ui.TestTags
import com.calreza.ui.components.ConfirmDeleteDialog
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.theme.CalrezaTheme
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.util.ViewModelFactory
import com.calreza.util.DateFormatter

/**
 * Sample data used only by RecordDetailScreenPreview. Its values are already formatted display
 * strings, so the preview needs no formatter or view model.
 */
private val mockServiceDetail = ServiceRecordDetailPreview(
    id = "1",
    category = "Oil Change",
    dateString = "November 15, 2023",
    odometer = "123,000 km",
    performer = PERFORMER_DIY,
    cost = "$65.00",
    notes = "Used synthetic oil (5W-30) and OEM Honda filter. Noticed front brake pads are getting slightly low, might need replacement next service.",
    attachments = listOf(
        AttachmentPreview(id = "a1", name = "receipt.jpg", isImage = true, ""),
        AttachmentPreview(id = "a2", name = "filter_box.jpg", isImage = true, ""),
        AttachmentPreview(id = "a3", name = "inspection.pdf", isImage = false, ""),
    ),
)

/**
 * The default viewModel argument builds a factory from the application context cast to
 * CalrezaApplication and the two ids keyed "vehicleId" and "recordId", so the view model can read
 * them. Callers and tests can pass their own instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordDetailScreen(
    vehicleId: String,
    recordId: String,
    backStack: NavBackStack<NavKey>,
    viewModel: RecordDetailViewModel =
        viewModel(
            factory =
                ViewModelFactory(
                    LocalContext.current.applicationContext as CalrezaApplication,
                    mapOf("vehicleId" to vehicleId, "recordId" to recordId),
                ),
        ),
) {
    // The State object is kept as well as the delegated value, so ShowRecordDetailError can read
    // the latest state from inside its coroutine rather than a snapshot taken at launch.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    // Every read of state below subscribes this composable, so any change to the view model state
    // recomposes the screen.
    val state by stateDelegate
    // Captured here because composition locals can only be read during composition, not inside the
    // effect block that uses the context.
    val context = LocalContext.current

    // Remembered so the same host survives recomposition; both the error effect and
    // PaywallScaffold use this one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics blocks that use it.
    val ctaDescription = stringResource(R.string.disabled_upgrade_description)
    // Used as the effect key, so the error effect restarts only when the error value changes, not
    // on every recomposition.
    val errorMessage = state.error

    // Show error snackbar
    LaunchedEffect(errorMessage, ShowRecordDetailError(stateDelegate, snackbarHostState, viewModel))

    // Navigation events
    LaunchedEffect(Unit, HandleRecordDetailEffects(viewModel, backStack, context))

    // Confirm delete dialog
    if (state.confirmDelete) {
        // Shown only while state.confirmDelete is true. Confirm and dismiss both go through the
        // view model, which owns the flag, so the dialog closes only when the new state arrives.
        ConfirmDeleteDialog(
            message = stringResource(R.string.record_delete_confirm),
            onConfirm = { viewModel.onEvent(RecordDetailEvent.ConfirmDelete) },
            onDismiss = { viewModel.onEvent(RecordDetailEvent.DismissDeleteConfirm) },
        )
    }

    // Passes the paywall sheet flags from state straight through. Dismissing the sheet is sent
    // back as an event, so visibility stays in view model state.
    PaywallScaffold(
        snackbarHostState = snackbarHostState,
        showPaywallSheet = state.showPaywallSheet,
        isPremiumPending = state.isPremiumPending,
        onDismissPaywallSheet = { viewModel.onEvent(RecordDetailEvent.DismissPaywallSheet) },
        topBar = {
            TopAppBar(
                title = RecordDetailTopBarLambdas.recordDetailsTitle,
                navigationIcon = {
                    TopBarBackButton(onClick = { backStack.removeLastOrNull() })
                },
                actions = {
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text(stringResource(R.string.record_edit)) } },
                        state = rememberTooltipState(),
                    ) {
                        // The button stays enabled in read-only mode, so a tap can still be
                        // reported as a blocked write instead of being swallowed by a disabled
                        // control.
                        IconButton(
                            onClick = {
                                if (state.isReadOnly) {
                                    // Read-only records send BlockedWriteAttempted, and the view
                                    // model decides how to respond.
                                    viewModel.onEvent(RecordDetailEvent.BlockedWriteAttempted)
                                } else {
                                    // Opening the editor is also an event; this composable never
                                    // pushes onto the back stack for edit itself.
                                    viewModel.onEvent(RecordDetailEvent.EditRecord)
                                }
                            },
                            modifier =
                                Modifier
                                    .testTag(TestTags.EDIT_BUTTON)
                                    .semantics {
                                        // Because the button is not disabled, this extra state
                                        // description is what tells accessibility users why the
                                        // action is unavailable.
                                        if (state.isReadOnly) {
                                            // ctaDescription was resolved during composition,
                                            // since this lambda cannot call stringResource.
                                            stateDescription = ctaDescription
                                        }
                                    },
                        ) {
                            // The icon tint is the only visual sign of read-only mode; the
                            // button's enabled state does not change.
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = stringResource(R.string.record_edit),
                                tint =
                                    if (state.isReadOnly) {
                                        // An alpha of 0.38f dims the icon to look disabled while
                                        // it can still be tapped.
                                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                                    } else {
                                        // Normal tint for an editable record.
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                            )
                        }
                    }
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text(stringResource(R.string.record_delete)) } },
                        state = rememberTooltipState(),
                    ) {
                        // Same pattern as the edit button: it stays tappable in read-only mode and
                        // reports the attempt.
                        IconButton(
                            onClick = {
                                if (state.isReadOnly) {
                                    // Same blocked-write event as edit, so both actions behave the
                                    // same when the record is read-only.
                                    viewModel.onEvent(RecordDetailEvent.BlockedWriteAttempted)
                                } else {
                                    // RequestDelete sets confirmDelete through the view model,
                                    // which brings up the ConfirmDeleteDialog above; nothing is
                                    // deleted until ConfirmDelete.
                                    viewModel.onEvent(RecordDetailEvent.RequestDelete)
                                }
                            },
                            modifier =
                                Modifier
                                    .testTag(TestTags.DELETE_BUTTON)
                                    .semantics {
                                        // Same read-only description as on the edit button.
                                        if (state.isReadOnly) {
                                            // Same cached string as the edit button.
                                            stateDescription = ctaDescription
                                        }
                                    },
                        ) {
                            // Dimmed the same way as the edit icon when read-only.
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = stringResource(R.string.record_delete),
                                tint =
                                    if (state.isReadOnly) {
                                        // Same 0.38f alpha as the edit icon, so both actions look
                                        // the same when read-only.
                                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                                    } else {
                                        // Normal tint when delete is allowed.
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                            )
                        }
                    }
                },
                colors = appTopAppBarColors(),
            )
        },
    ) { padding ->
        val record = state.record
        // While the record is null, as before loading finishes or when none is found, only the top
        // bar and scaffold show, with an empty body.
        if (record != null) {
            // The scaffold padding is applied before verticalScroll so the scrolling area starts
            // below the top bar. The inner padding after it scrolls along with the content.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Odometer display
                Text(
                    text = state.odometerDisplay,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.testTag(TestTags.RECORD_DETAIL_ODOMETER_TEXT),
                )

                // Cost display
                state.costDisplay?.let { costDisplay ->
                    Text(
                        text = costDisplay,
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // Separates the odometer and cost headline from the category chip.
                Spacer(Modifier.height(16.dp))

                // Category chip (read-only)
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    // RoundedCornerShape(50) means 50 percent of the height, which gives the
                    // surface pill-shaped ends.
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The icon comes from the raw category id, while the label comes from
                        // state.categoryLabel. For example, "battery" gets BatteryChargingFull,
                        // and an id not listed in categoryIcon, such as "brakes", gets Build.
                        Icon(
                            categoryIcon(record.category),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                        // The label text comes from the view model, not from record.category, so a
                        // custom or translated name can differ from the id.
                        Text(
                            text = state.categoryLabel,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.testTag(TestTags.RECORD_DETAIL_CATEGORY_TEXT),
                        )
                    }
                }

                // Smaller gap, because the date reads as part of the chip block.
                Spacer(Modifier.height(8.dp))

                // Date display
                Text(
                    text = DateFormatter.toDisplay(record.date),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Gap before the optional work items and metadata.
                Spacer(Modifier.height(16.dp))

                // Work items section (only when workItems is not empty)
                if (record.workItems.isNotEmpty()) {
                    // Section heading, shown only when at least one work item exists.
                    Text(
                        text = stringResource(R.string.work_done),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Gap between the heading and the first item.
                    Spacer(Modifier.height(8.dp))
                    // Items keep the record's list order, and each one is followed by a 4dp gap,
                    // including the last.
                    for (item in record.workItems) {
                        // Each row shows the item name and its non-blank fields.
                        WorkItemRow(item)
                        // Gap between work items.
                        Spacer(Modifier.height(4.dp))
                    }
                    // Together with the last item's 4dp gap, this leaves 16dp before the metadata
                    // rows.
                    Spacer(Modifier.height(12.dp))
                }

                // Metadata rows -- only shown when present
                val performer = getDisplayPerformer(record.performer)
                // getDisplayPerformer returns null when there is nothing to show, and then the
                // performer row and its spacer are both skipped.
                if (performer != null) {
                    // The performer text is placed into a formatted string resource, so its
                    // wording and position come from resources.
                    val performerLabel = stringResource(R.string.record_performer_label, performer)
                    // The person icon marks who did the work.
                    MetadataRow(icon = Icons.Default.Person, text = performerLabel)
                    // Gap after the performer row.
                    Spacer(Modifier.height(8.dp))
                }

                // isNullOrBlank skips null, empty and whitespace-only notes alike, so no empty
                // notes row appears.
                if (!record.notes.isNullOrBlank()) {
                    // Smart cast: record.notes is non-null inside the check.
                    MetadataRow(icon = Icons.AutoMirrored.Filled.Notes, text = record.notes)
                    // Gap after the notes row.
                    Spacer(Modifier.height(8.dp))
                }

                // Attachments section
                if (state.attachments.isNotEmpty()) {
                    // Added only with attachments, which gives 16dp together with the previous
                    // row's gap.
                    Spacer(Modifier.height(8.dp))
                    // The count is appended after the localized label. With three attachments the
                    // heading reads label then " (3)".
                    Text(
                        text = stringResource(R.string.record_attachments) + " (${state.attachments.size})",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Gap between the heading and the thumbnails.
                    Spacer(Modifier.height(8.dp))
                    // FlowRow wraps the fixed 100dp cards onto new lines when the width runs out,
                    // with 8dp spacing both ways.
                    androidx.compose.foundation.layout.FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Attachments come from state, not from the record, so they carry the
                        // metadata AttachmentCard needs.
                        for (meta in state.attachments) {
                            // Each tap sends OpenAttachment with that meta, and the view model
                            // handles opening it. The test tag is built from the filename, so
                            // thumbnails whose filenames repeat share a tag.
                            AttachmentCard(
                                attachment = meta,
                                onClick = { viewModel.onEvent(RecordDetailEvent.OpenAttachment(meta)) },
                                modifier = Modifier.testTag(TestTags.recordDetailAttachmentThumbnail(meta.filename)),
                            )
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Helper composables
// ---------------------------------------------------------------------------

@Composable
private fun MetadataRow(
    icon: ImageVector,
    text: String,
) {
    // An icon beside wrapping text. Top alignment keeps the icon beside the first line when long
    // notes wrap over several lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // contentDescription is null because the text next to it already carries the meaning.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The text takes the rest of the row width and wraps there.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * One work item of the record:
 * its name, then each filled-in field as "label: value".
 */
@Composable
private fun WorkItemRow(item: WorkItem) {
    // Left-aligned column, so the field lines sit under the item name.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Work item name
        Text(
            text = item.name,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )

        // Field values (e.g. Viscosity: 5W-30)
        for ((fieldName, fieldValue) in item.fields) {
            // Blank values are dropped, so a field left empty in the item leaves no "label:" line.
            if (fieldValue.isNotBlank()) {
                // Fields appear in the iteration order of item.fields.
                Text(
                    text = "$fieldName: $fieldValue",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * A fixed 100dp clickable tile. It shows a cropped image thumbnail when the attachment is an image
 * with a content URI, and otherwise a centered generic file icon.
 */
@Composable
private fun AttachmentCard(
    attachment: AttachmentMeta,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The size is added to the caller's modifier, so a test tag passed in stays on the card.
    ElevatedCard(
        onClick = onClick,
        modifier = modifier.size(100.dp),
    ) {
        // Both conditions must hold; an image without a contentUri falls back to the file icon.
        if (attachment.isImage && attachment.contentUri != null) {
            // Coil loads the URI asynchronously. Crop fills the square tile and cuts off the
            // overflow instead of letterboxing.
            AsyncImage(
                model = attachment.contentUri,
                contentDescription = attachment.filename,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback for non-images and for images without a URI.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The filename becomes the content description, so screen readers can tell tiles
                // apart.
                Icon(
                    Icons.Default.InsertDriveFile,
                    contentDescription = attachment.filename,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Maps category IDs to Material icons for the read-only category chip. */
private fun categoryIcon(categoryId: String): ImageVector =
    when (categoryId) {
        "oil-change" -> Icons.Default.WaterDrop
        "fluid-top-up" -> Icons.Default.WaterDrop
        "battery" -> Icons.Default.BatteryChargingFull
        "inspection" -> Icons.Default.CheckCircle
        else -> Icons.Default.Build
    }

// ---------------------------------------------------------------------------
// Preview
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Preview(showBackground = true)
@Composable
private fun RecordDetailScreenPreview() {
    // Previews the layout with the fixed sample data and no view model, state or effects. The top
    // bar buttons do nothing, and no snackbar host or paywall is involved.
    val mock = mockServiceDetail
    // The app theme is applied so colors and typography match the real screen.
    CalrezaTheme {
        // A plain Scaffold stands in for PaywallScaffold here.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = { TopBarBackButton(onClick = {}) },
                    actions = {
                        IconButton(onClick = {}) {
                            // A literal description, because the preview skips the resource
                            // strings.
                            Icon(Icons.Default.Edit, contentDescription = "Edit")
                        }
                        IconButton(onClick = {}) {
                            // A literal description, like the edit icon.
                            Icon(Icons.Default.Delete, contentDescription = "Delete")
                        }
                    },
                )
            },
        ) { padding ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 24.dp),
            ) {
                // Already-formatted odometer text from the sample.
                Text(
                    mock.odometer,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Shown only when the sample has a cost, like the nullable costDisplay on the real
                // screen.
                mock.cost?.let { costDisplay ->
                    Text(
                        text = costDisplay,
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // Same spacing as the real screen.
                Spacer(Modifier.height(16.dp))

                // Category chip preview
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    // Same chip layout as the real screen.
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The icon is fixed to WaterDrop rather than taken from categoryIcon,
                        // which fits the sample's oil change category.
                        Icon(
                            Icons.Default.WaterDrop,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                        // The sample's category text is shown as it stands.
                        Text(
                            mock.category,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }

                // Same spacing as the real screen.
                Spacer(Modifier.height(8.dp))

                // The sample date is already a display string, so DateFormatter is not called.
                Text(
                    mock.dateString,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Same spacing as the real screen.
                Spacer(Modifier.height(16.dp))

                // The performer row is always shown, with a literal prefix instead of the
                // formatted string resource.
                MetadataRow(
                    icon = Icons.Default.Person,
                    text = "Performed by: ${mock.performer}",
                )
                // Gap after the performer row.
                Spacer(Modifier.height(8.dp))
                // Same blank check as the real screen, applied to the sample notes.
                if (!mock.notes.isNullOrBlank()) {
                    // Smart cast to a non-null string after the check.
                    MetadataRow(
                        icon = Icons.AutoMirrored.Filled.Notes,
                        text = mock.notes,
                    )
                    // Gap after the notes row.
                    Spacer(Modifier.height(8.dp))
                }

                // Added before the attachment heading, as on the real screen.
                Spacer(Modifier.height(8.dp))
                // A literal heading with the sample's attachment count, three here.
                Text(
                    "Attachments (${mock.attachments.size})",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Gap between the heading and the tiles.
                Spacer(Modifier.height(8.dp))
                // Same wrapping grid as the real screen.
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each sample attachment gets a tile that does nothing when tapped.
                    for (att in mock.attachments) {
                        // Same 100dp card size as AttachmentCard.
                        ElevatedCard(
                            onClick = {},
                            modifier = Modifier.size(100.dp),
                        ) {
                            // Tiles never load an image; they only show an icon.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Chooses the icon from isImage alone: Build for the two image
                                // samples and the file icon for the PDF.
                                Icon(
                                    if (att.isImage) Icons.Default.Build else Icons.Default.InsertDriveFile,
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
