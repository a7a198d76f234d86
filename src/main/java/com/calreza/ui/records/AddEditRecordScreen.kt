/*
 * Draws the service-record form from AddEditRecordViewModel state and sends every user action back
 * as an AddEditRecordEvent through onEvent. The view model alone decides field values, validation
 * errors, the edit or add title, and which dialogs or sheets are open. The screen only reacts to
 * its one-shot effects by popping the back stack. The currency dialogs are the exception: they are
 * driven by local flags and report only the chosen code back. Attachments come from the document
 * picker or the camera. The camera writes into a cache file shared through FileProvider, and its
 * path is kept in saveable state so the result callback can find it. While state.isReadOnly is
 * set, every write action goes through guarded, which turns it into a paywall request.
 */
package com.calreza.ui.records

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import coil.compose.AsyncImage
import com.calreza.CalrezaApplication
import com.calreza.R
import com.calreza.data.model.AttachmentMeta
import com.calreza.data.model.PredefinedCategory
import com.calreza.ui.TestTags
import com.calreza.ui.components.ConfirmDeleteDialog
import com.calreza.ui.components.CurrencyPickerDialog
import com.calreza.ui.components.CustomCurrencyDialog
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.RequiredLabel
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.util.ViewModelFactory
import com.calreza.util.DateFormatter
import com.calreza.util.FileProviderHelper
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// Cache subfolder that holds photos taken with the camera until they are copied into the vault.
private const val CAMERA_CACHE_DIR = "camera"

/**
 * Add or edit form for one service record. A null [recordId] adds a new record to [vehicleId];
 * otherwise the record is loaded and edited in place (its createdAt is kept).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEditRecordScreen(
    vehicleId: String,
    recordId: String?,
    backStack: NavBackStack<NavKey>,
    viewModel: AddEditRecordViewModel = viewModel(
        factory = ViewModelFactory(
            LocalContext.current.applicationContext as CalrezaApplication,
            if (recordId != null) {
                // The factory gets the ids as a string map. recordId is added only when it is
                // non-null, so the map never holds a null value. viewModel() uses this factory
                // only the first time it creates the view model for this owner.
                mapOf("vehicleId" to vehicleId, "recordId" to recordId)
            } else {
                mapOf("vehicleId" to vehicleId)
            },
        ),
    ),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Save enablement comes from its own flow rather than from state, so the button follows it
    // directly.
    val isSaveEnabled by viewModel.isSaveEnabled.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Kept across recompositions so queued snackbars are not lost. It is handed to
    // PaywallScaffold, which displays them.
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block of the Save button.
    val disabledDescription = stringResource(R.string.disabled_upgrade_description)

    // These flags use plain remember, not rememberSaveable, so an open currency dialog closes if
    // the activity is recreated.
    var showCurrencyDialog by remember { mutableStateOf(false) }
    var showCustomCurrencyDialog by remember { mutableStateOf(false) }
    // Path of the cache file the camera writes into; saved so it survives the camera activity.
    var cameraFilePath by rememberSaveable { mutableStateOf<String?>(null) }

    // One-shot effects from the view model.
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is in composition. Leaving composition
        // cancels it, so no effect is handled after the screen is gone.
        viewModel.effects.collect { effect ->
            when (effect) {
                // removeLastOrNull pops this screen and does nothing on an empty stack instead of
                // throwing.
                AddEditRecordEffect.NavigateBack -> backStack.removeLastOrNull()
            }
        }
    }

    // Save, attachment and capture failures are stored in saveError and shown as a snackbar.
    val saveError = state.saveError
    // Keyed on the message text. A new message cancels the snackbar being shown and shows the new
    // one. The same text twice in a row shows only once unless saveError turns null in between.
    LaunchedEffect(saveError) {
        if (saveError != null) snackbarHostState.showSnackbar(saveError)
    }

    // File picker: any document; its display name becomes the attachment's file name.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // The name falls back three times: display name, then the last path segment after its
            // last '/', then the whole URI text after its last '/'. A segment such as
            // "primary:Docs/a.pdf" yields "a.pdf".
            val name = queryDisplayName(context, uri)
                ?: uri.lastPathSegment?.substringAfterLast('/')
                ?: uri.toString().substringAfterLast('/')
            // Only reached when a document was chosen. Cancelling the picker gives a null uri and
            // sends nothing.
            viewModel.onEvent(AddEditRecordEvent.AttachmentPicked(uri, name))
        }
    }

    // Camera: the photo is written into a cache file shared with the camera app.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val file = cameraFilePath?.let(::File)
        // Cleared before anything else so a later capture never reuses this path.
        cameraFilePath = null
        // The success flag alone is not enough. The file must also exist and hold at least one
        // byte, so a zero-length file counts as a failed capture.
        if (success && file != null && file.exists() && file.length() > 0L) {
            viewModel.onEvent(AddEditRecordEvent.AttachmentPicked(Uri.fromFile(file), file.name))
        } else {
            // Removes the empty or partial temp file so failed captures do not pile up in the
            // camera cache. delete() on a missing file just returns false.
            file?.delete()
            // The view model is told about the failure so it can report it through saveError, like
            // other failures.
            viewModel.onEvent(AddEditRecordEvent.CameraCaptureFailed)
        }
    }

    // Writes are refused while read-only: the tap opens the paywall sheet instead.
    val guarded: (() -> Unit) -> Unit = { action ->
        if (state.isReadOnly) viewModel.onEvent(AddEditRecordEvent.BlockedWriteAttempted) else action()
    }

    // The scaffold hosts the snackbar and the paywall sheet. The sheet's visibility and pending
    // state both come from the view model.
    PaywallScaffold(
        snackbarHostState = snackbarHostState,
        showPaywallSheet = state.showPaywallSheet,
        isPremiumPending = state.isPremiumPending,
        onDismissPaywallSheet = { viewModel.onEvent(AddEditRecordEvent.DismissPaywallSheet) },
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (state.isEditMode) {
                            // The title follows state.isEditMode from the view model, not whether
                            // recordId was passed.
                            stringResource(R.string.record_edit)
                        } else {
                            stringResource(R.string.record_add)
                        },
                        modifier = Modifier.testTag(TestTags.SCREEN_TITLE),
                    )
                },
                navigationIcon = {
                    TopBarBackButton(onClick = { backStack.removeLastOrNull() })
                },
                actions = {
                    TextButton(
                        onClick = { guarded { viewModel.onEvent(AddEditRecordEvent.Save) } },
                        enabled = isSaveEnabled,
                        modifier = Modifier
                            .testTag(TestTags.SAVE_BUTTON)
                            .semantics {
                                // While read-only, the button stays enabled, so it still reaches
                                // guarded and opens the paywall. This semantics block tells
                                // accessibility services why it looks disabled.
                                if (state.isReadOnly) {
                                    stateDescription = disabledDescription
                                    role = Role.Button
                                }
                            },
                        colors = if (state.isReadOnly) {
                            // Alpha 0.38 on onSurface imitates the disabled text colour while the
                            // button stays clickable.
                            ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                            )
                        } else {
                            // Normal text-button colours when writes are allowed.
                            ButtonDefaults.textButtonColors()
                        },
                    ) {
                        Text(stringResource(R.string.action_save))
                    }
                },
                colors = appTopAppBarColors(),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Date: read-only field that opens the date picker
            SelectorField(
                value = if (state.date.isBlank()) "" else DateFormatter.toDisplay(state.date),
                label = { RequiredLabel(stringResource(R.string.record_date)) },
                trailingIcon = { Icon(Icons.Filled.CalendarToday, contentDescription = null) },
                errorRes = errorMessageRes(state.dateError),
                onClick = { viewModel.onEvent(AddEditRecordEvent.ShowDatePicker) },
            )

            Spacer(Modifier.height(8.dp))

            // Odometer
            val odometerErrorRes = errorMessageRes(state.odometerError)
            // Holds the raw typed text. Parsing and range checks happen in the view model, which
            // reports errors as keys such as "invalid" or "invalid_odometer_max".
            OutlinedTextField(
                value = state.odometer,
                onValueChange = { viewModel.onEvent(AddEditRecordEvent.OdometerChanged(it)) },
                label = { RequiredLabel(stringResource(R.string.record_odometer)) },
                suffix = { Text(stringResource(if (state.odometerUnit == "mi") R.string.mi else R.string.km)) },
                isError = odometerErrorRes != null,
                supportingText = odometerErrorRes?.let { res -> { Text(stringResource(res)) } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TestTags.RECORD_ODOMETER_FIELD),
            )

            Spacer(Modifier.height(8.dp))

            // Cost and currency
            val costErrorRes = errorMessageRes(state.costError)
            // Top alignment keeps both field tops level when an error line makes the cost field
            // taller.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the cost field all the width left after the fixed 136 dp
                // currency selector and the 8 dp gap.
                OutlinedTextField(
                    value = state.cost,
                    onValueChange = { viewModel.onEvent(AddEditRecordEvent.CostChanged(it)) },
                    label = { Text(stringResource(R.string.record_cost)) },
                    isError = costErrorRes != null,
                    supportingText = costErrorRes?.let { res -> { Text(stringResource(res)) } },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier
                        .weight(1f)
                        .testTag(TestTags.RECORD_COST_FIELD),
                )
                // Opens the local currency dialog instead of sending an event. Its errorRes is
                // always null, so it never shows an error.
                SelectorField(
                    value = state.currency,
                    label = { Text(stringResource(R.string.record_currency)) },
                    trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
                    errorRes = null,
                    onClick = { showCurrencyDialog = true },
                    modifier = Modifier.width(136.dp),
                )
            }

            Spacer(Modifier.height(8.dp))

            // Performer, or DIY
            val performerErrorRes = errorMessageRes(state.performerError)
            // When DIY is ticked, the performer field is disabled and its label drops the required
            // marker. The view model decides whether the field is still validated.
            OutlinedTextField(
                value = state.performer,
                onValueChange = { viewModel.onEvent(AddEditRecordEvent.PerformerChanged(it)) },
                label = {
                    if (state.isDiy) {
                        Text(stringResource(R.string.record_performer))
                    } else {
                        RequiredLabel(stringResource(R.string.record_performer))
                    }
                },
                enabled = !state.isDiy,
                isError = performerErrorRes != null,
                supportingText = performerErrorRes?.let { res -> { Text(stringResource(res)) } },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TestTags.PERFORMER_FIELD),
            )
            // The whole row is the toggle target, so tapping the text also flips DIY. The new
            // value goes straight to the view model.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = state.isDiy,
                        role = Role.Checkbox,
                        onValueChange = { viewModel.onEvent(AddEditRecordEvent.IsDiyChanged(it)) },
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onCheckedChange leaves the checkbox display-only, so the row's toggleable
                // is the single click target and semantics node.
                Checkbox(checked = state.isDiy, onCheckedChange = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.record_is_diy))
            }

            Spacer(Modifier.height(16.dp))

            // Work done: predefined items and custom tasks, chosen in the bottom sheet
            SectionTitle(stringResource(R.string.work_done))
            Spacer(Modifier.height(8.dp))
            // Labels are joined in active-item order with ", ". Items labelled A and B show as "A,
            // B", and no items show an empty field.
            val selectedLabels = state.activeWorkItems.map { workItemLabel(it) }
            // Tapping opens the work-item bottom sheet through the view model, not a local flag.
            SelectorField(
                value = selectedLabels.joinToString(", "),
                label = { Text(stringResource(R.string.record_category)) },
                trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
                errorRes = null,
                onClick = { viewModel.onEvent(AddEditRecordEvent.ShowBottomSheet) },
            )
            // One card per chosen work item, in the same order as the summary field above.
            for (item in state.activeWorkItems) {
                Spacer(Modifier.height(8.dp))
                ActiveWorkItemCard(
                    item = item,
                    onEvent = viewModel::onEvent,
                )
            }

            Spacer(Modifier.height(16.dp))

            // Notes
            OutlinedTextField(
                value = state.notes,
                onValueChange = { viewModel.onEvent(AddEditRecordEvent.NotesChanged(it)) },
                label = { Text(stringResource(R.string.record_notes)) },
                supportingText = { Text("${state.notes.length} / ${AddEditRecordViewModel.MAX_NOTES_LENGTH}") },
                minLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TestTags.NOTES_FIELD),
            )

            Spacer(Modifier.height(16.dp))

            // Attachments
            SectionTitle(stringResource(R.string.record_attachments))
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = { guarded { filePicker.launch(arrayOf("*/*")) } },
                    modifier = Modifier
                        .weight(1f)
                        .testTag(TestTags.ATTACHMENT_PICK_FILE_BUTTON),
                ) {
                    Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.attachment_pick_file), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The capture is set up only when writes are allowed. Creating the file, sharing
                // it and launching the camera can each throw.
                OutlinedButton(
                    onClick = {
                        guarded {
                            // No camera app, or the cache file could not be made or shared.
                            val onFailure = {
                                cameraFilePath?.let { File(it).delete() }
                                cameraFilePath = null
                                viewModel.onEvent(AddEditRecordEvent.CameraCaptureFailed)
                            }
                            // Order matters: the file must exist and its path must be stored
                            // before launch, because the result callback reads cameraFilePath to
                            // find the photo.
                            try {
                                // Can throw IOException when the cache directory cannot hold a new
                                // file.
                                val file = createCameraFile(context)
                                // Kept in rememberSaveable state so the path survives if this
                                // activity is recreated while the camera app is in front.
                                cameraFilePath = file.absolutePath
                                // getUriForFile throws IllegalArgumentException when the file lies
                                // outside the paths set up for that authority. launch throws
                                // ActivityNotFoundException when no app can take the picture.
                                takePicture.launch(FileProvider.getUriForFile(context, FileProviderHelper.AUTHORITY, file))
                            } catch (e: ActivityNotFoundException) {
                                // Each failure deletes the temp file, if one was created, and
                                // reports CameraCaptureFailed.
                                onFailure()
                            } catch (e: IllegalArgumentException) {
                                onFailure()
                            } catch (e: IOException) {
                                onFailure()
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .testTag(TestTags.ATTACHMENT_TAKE_PHOTO_BUTTON),
                ) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.attachment_take_photo), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // One row per attachment. Removal only sends a request. The file is removed after the
            // confirmation dialog below, which shows while pendingDeleteAttachmentFilename is
            // non-null.
            for (attachment in state.attachments) {
                Spacer(Modifier.height(8.dp))
                AttachmentRow(
                    attachment = attachment,
                    onRemove = {
                        guarded {
                            // The attachment is identified by filename, so the view model matches
                            // removals by name.
                            viewModel.onEvent(AddEditRecordEvent.RequestDeleteAttachment(attachment.filename))
                        }
                    },
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // Date picker
    if (state.showDatePicker) {
        // The picker state is created each time the dialog enters composition, so every opening
        // starts from the record's current date.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = DateFormatter.toEpochMillis(state.date))
        DatePickerDialog(
            onDismissRequest = { viewModel.onEvent(AddEditRecordEvent.HideDatePicker) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerState.selectedDateMillis?.let {
                            // A DateChanged event is sent only when a day is selected.
                            // HideDatePicker follows either way, so OK with no selection just
                            // closes the dialog.
                            viewModel.onEvent(AddEditRecordEvent.DateChanged(DateFormatter.fromEpochMillis(it)))
                        }
                        viewModel.onEvent(AddEditRecordEvent.HideDatePicker)
                    },
                ) {
                    Text(stringResource(R.string.action_ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.onEvent(AddEditRecordEvent.HideDatePicker) }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        ) {
            // The picker works only on pickerState. Nothing reaches the view model until OK is
            // pressed.
            DatePicker(state = pickerState)
        }
    }

    // Work item picker
    if (state.showBottomSheet) {
        // skipPartiallyExpanded opens the sheet fully at once, so the long list is not cut off at
        // half height.
        ModalBottomSheet(
            onDismissRequest = { viewModel.onEvent(AddEditRecordEvent.HideBottomSheet) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            modifier = Modifier.testTag(TestTags.CATEGORY_BOTTOM_SHEET),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.work_standard),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Predefined items keep PREDEFINED_WORK_ITEMS order. An item counts as selected
                // when any active item has the same id.
                for (def in PREDEFINED_WORK_ITEMS) {
                    val selected = state.activeWorkItems.any { it.id == def.id }
                    // Each toggle is applied immediately through TogglePredefinedItem, so there is
                    // nothing to undo when the sheet is dismissed.
                    ListItem(
                        headlineContent = { Text(predefinedLabel(def.id, def.name)) },
                        leadingContent = { Checkbox(checked = selected, onCheckedChange = null) },
                        modifier = Modifier.toggleable(
                            value = selected,
                            role = Role.Checkbox,
                            onValueChange = { viewModel.onEvent(AddEditRecordEvent.TogglePredefinedItem(def.id)) },
                        ),
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // Adding a custom task closes the sheet before opening the name dialog, so both
                // are never shown together.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.work_custom)) },
                    leadingContent = { Icon(Icons.Filled.Add, contentDescription = null) },
                    modifier = Modifier.clickable {
                        viewModel.onEvent(AddEditRecordEvent.HideBottomSheet)
                        viewModel.onEvent(AddEditRecordEvent.ShowCustomDialog)
                    },
                )
                // OK only hides the sheet, because every toggle was already applied as it was
                // tapped.
                TextButton(
                    onClick = { viewModel.onEvent(AddEditRecordEvent.HideBottomSheet) },
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(horizontal = 16.dp),
                ) {
                    Text(stringResource(R.string.action_ok))
                }
            }
        }
    }

    // Custom task name
    if (state.showCustomDialog) {
        // The typed name is held in view-model state, so the dialog's text survives recomposition.
        AlertDialog(
            onDismissRequest = { viewModel.onEvent(AddEditRecordEvent.HideCustomDialog) },
            title = { Text(stringResource(R.string.work_custom)) },
            text = {
                OutlinedTextField(
                    value = state.customDialogInput,
                    onValueChange = { viewModel.onEvent(AddEditRecordEvent.CustomDialogInputChanged(it)) },
                    label = { Text(stringResource(R.string.work_item_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.onEvent(AddEditRecordEvent.ConfirmCustomTask) },
                    enabled = state.customDialogInput.isNotBlank(),
                ) {
                    Text(stringResource(R.string.action_ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.onEvent(AddEditRecordEvent.HideCustomDialog) }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }

    // Currency: list picker, or a custom code through "Other"
    if (showCurrencyDialog) {
        // Choosing a listed currency sends it and closes the dialog. "Other" swaps this dialog for
        // the custom-code dialog.
        CurrencyPickerDialog(
            current = state.currency,
            onSelect = { currency ->
                viewModel.onEvent(AddEditRecordEvent.CurrencyChanged(currency))
                showCurrencyDialog = false
            },
            onOther = {
                showCurrencyDialog = false
                showCustomCurrencyDialog = true
            },
            onDismiss = { showCurrencyDialog = false },
        )
    }
    // Shown only after "Other". Its confirmed code goes through the same CurrencyChanged event as
    // a listed choice.
    if (showCustomCurrencyDialog) {
        CustomCurrencyDialog(
            onConfirm = { currency ->
                viewModel.onEvent(AddEditRecordEvent.CurrencyChanged(currency))
                showCustomCurrencyDialog = false
            },
            onDismiss = { showCustomCurrencyDialog = false },
        )
    }

    // Attachment removal confirmation
    if (state.pendingDeleteAttachmentFilename != null) {
        // Confirming or dismissing is left to the view model, which owns
        // pendingDeleteAttachmentFilename.
        ConfirmDeleteDialog(
            message = stringResource(R.string.attachment_delete_confirm),
            onConfirm = { viewModel.onEvent(AddEditRecordEvent.ConfirmDeleteAttachment) },
            onDismiss = { viewModel.onEvent(AddEditRecordEvent.DismissDeleteAttachmentConfirm) },
            title = stringResource(R.string.attachment_remove),
        )
    }
}

// ---------------------------------------------------------------------------
// Helper composables
// ---------------------------------------------------------------------------

/**
 * Read-only text field that acts as a button: the field is disabled so it never takes focus,
 * and the enclosing Box handles the tap. Disabled colors are overridden to look like a normal input.
 */
@Composable
private fun SelectorField(
    value: String,
    label: @Composable () -> Unit,
    trailingIcon: @Composable () -> Unit,
    @StringRes errorRes: Int?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // The clickable sits on the Box, not on the field, because the disabled field never receives
    // focus or handles taps itself.
    Box(modifier = modifier.clickable(onClick = onClick)) {
        OutlinedTextField(
            value = value,
            onValueChange = { },
            label = label,
            trailingIcon = trailingIcon,
            isError = errorRes != null,
            supportingText = errorRes?.let { res -> { Text(stringResource(res)) } },
            singleLine = true,
            enabled = false,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = if (errorRes != null) {
                    // With an error key, the border turns the error colour, matching how an
                    // enabled field in error would look.
                    MaterialTheme.colorScheme.error
                } else {
                    // Without an error, the outline colour makes the disabled field look like an
                    // ordinary enabled input.
                    MaterialTheme.colorScheme.outline
                },
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledSupportingTextColor = MaterialTheme.colorScheme.error,
            ),
        )
    }
}

/**
 * Shows a section heading in the theme's titleMedium style and primary colour.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** One chosen work item: its name, a remove button, and its fields (or details for a custom task). */
@Composable
private fun ActiveWorkItemCard(
    item: ActiveWorkItemState,
    onEvent: (AddEditRecordEvent) -> Unit,
) {
    // The card has no top padding because the header row's IconButton already supplies the
    // vertical space.
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 4.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = workItemLabel(item),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // Removes the item by id. The view model decides what happens to its entered field
                // values.
                IconButton(onClick = { onEvent(AddEditRecordEvent.RemoveActiveItem(item.id)) }) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_delete))
                }
            }
            Column(
                modifier = Modifier.padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A predefined item shows one field per label in fieldLabels order. A custom task
                // shows a single details field.
                when (item) {
                    is ActiveWorkItemState.Predefined -> for (fieldLabel in item.fieldLabels) {
                        // A label missing from the fields map shows as empty text. Each edit is
                        // sent as item id, label and new value.
                        OutlinedTextField(
                            value = item.fields[fieldLabel] ?: "",
                            onValueChange = {
                                onEvent(AddEditRecordEvent.UpdatePredefinedField(item.id, fieldLabel, it))
                            },
                            label = { Text(fieldLabel) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    is ActiveWorkItemState.Custom -> OutlinedTextField(
                        value = item.details,
                        onValueChange = { onEvent(AddEditRecordEvent.UpdateCustomDetails(item.id, it)) },
                        label = { Text(stringResource(R.string.work_item_details)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** One attachment: a thumbnail (the image, or a file icon), its file name and a remove button. */
@Composable
private fun AttachmentRow(
    attachment: AttachmentMeta,
    onRemove: () -> Unit,
) {
    // Test tags on the thumbnail and remove button include the filename, so tests can tell rows
    // apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(TestTags.ATTACHMENT_ITEM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier
                .size(56.dp)
                .testTag(TestTags.attachmentThumbnail(attachment.filename)),
        ) {
            // The image is loaded only when the attachment is marked as an image and has a content
            // URI. Otherwise a generic file icon fills the 56 dp square.
            if (attachment.isImage && attachment.contentUri != null) {
                // Coil loads the URI asynchronously, and Crop fills the square without distortion.
                AsyncImage(
                    model = attachment.contentUri,
                    contentDescription = attachment.filename,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.AutoMirrored.Filled.InsertDriveFile,
                        contentDescription = attachment.filename,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) with one line and ellipsis keeps a long filename from pushing the remove
        // button off the row.
        Text(
            text = attachment.filename,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Removal goes through onRemove, so the guarded check and the confirmation dialog stay in
        // the caller.
        IconButton(
            onClick = onRemove,
            modifier = Modifier.testTag(TestTags.removeAttachment(attachment.filename)),
        ) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.attachment_remove))
        }
    }
}

/** Display label of a work item: the category label for predefined items, else its name. */
@Composable
private fun workItemLabel(item: ActiveWorkItemState): String = when (item) {
    is ActiveWorkItemState.Predefined -> predefinedLabel(item.id, item.name)
    is ActiveWorkItemState.Custom -> item.name
}

/** Label of the predefined category with [id], from its string resource; [fallback] when none. */
@SuppressLint("DiscouragedApi")
@Composable
private fun predefinedLabel(id: String, fallback: String): String {
    // Resources are looked up by name, so a context is needed for its resources and package name.
    val context = LocalContext.current
    // Any id with no matching PredefinedCategory entry gives a null key.
    val labelKey = PredefinedCategory.entries.firstOrNull { it.id == id }?.labelKey
    // getIdentifier returns 0 when no string has that name. A null key is also turned into 0, so
    // both cases fall back.
    val resId = labelKey?.let { context.resources.getIdentifier(it, "string", context.packageName) } ?: 0
    // With no id match, the stored name is shown, so an item whose category is unknown still gets
    // a label.
    return if (resId != 0) stringResource(resId) else fallback
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

/** Maps the error keys the view model stores to their messages. */
@StringRes
private fun errorMessageRes(key: String?): Int? = when (key) {
    "required" -> R.string.error_required_field
    "invalid" -> R.string.error_invalid_odometer
    "invalid_odometer_max" -> R.string.error_invalid_odometer_max
    "invalid_cost" -> R.string.error_invalid_cost
    "invalid_cost_decimals" -> R.string.error_invalid_cost_decimals
    else -> null
}

/** Reads a content URI's display name through [OpenableColumns.DISPLAY_NAME]; null when unknown. */
private fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
    // Only the display-name column is requested. A null cursor gives null, and use closes the
    // cursor even if reading throws.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 for a missing column, and moveToFirst is false for an empty
        // result. Either gives null. Thrown errors also give null through runCatching, and blank
        // names are dropped so the caller falls back.
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    }
}.getOrNull()?.takeIf { it.isNotBlank() }

/** Creates an empty cache file for the camera to write a photo into. */
private fun createCameraFile(context: Context): File {
    // mkdirs returns false when the folder already exists, which is fine here. If the folder
    // cannot be used, createTempFile throws IOException.
    val dir = File(context.cacheDir, CAMERA_CACHE_DIR).apply { mkdirs() }
    // The stamp has one-second resolution, so two photos taken in the same second share it.
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    // createTempFile inserts a unique part between prefix and suffix, so same-second photos still
    // get distinct IMG_..._.jpg names.
    return File.createTempFile("IMG_${stamp}_", ".jpg", dir)
}
