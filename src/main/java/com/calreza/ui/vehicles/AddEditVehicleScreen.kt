/*
 * Renders the form for adding or editing one vehicle and forwards every user action to
 * AddEditVehicleViewModel as an AddEditVehicleEvent. The view model's state flow drives all of the
 * UI: field values, validation errors, edit versus add mode, read-only and saving flags, and the
 * paywall sheet. One-shot effects such as navigation and the VIN-copied snackbar are handled by
 * AddEditVehicleEffectsHandler, which shares the screen's SnackbarHostState. The only state kept
 * locally is whether the make picker or the custom-make dialog is open, and the second of these is
 * reached only through the first.
 */
package com.calreza.ui.vehicles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.data.model.OdometerUnit
import com.calreza.ui.TestTags
import com.calreza.ui.components.CustomMakeDialog
import com.calreza.ui.components.MakePickerDialog
import com.calreza.ui.components.PaywallScaffold
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.util.ViewModelFactory

/**
 * Shows the add or edit form for one vehicle. A new vehicle is given an empty params map rather
 * than a null id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEditVehicleScreen(
    vehicleId: String?,
    backStack: NavBackStack<NavKey>,
    viewModel: AddEditVehicleViewModel = viewModel(
        factory = ViewModelFactory(
            application = LocalContext.current.applicationContext as CalrezaApplication,
            extraParams = if (vehicleId != null) mapOf("vehicleId" to vehicleId) else emptyMap(),
        ),
    ),
) {
    // Collecting with the lifecycle stops collection while the screen is below STARTED. Every
    // `state.` read below subscribes to this value, so any change in the view model recomposes the
    // affected parts.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition. The effects handler writes snackbars
    // into it and PaywallScaffold displays them.
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved during composition and passed on as plain text, so the effects handler can show it
    // without looking up a resource itself.
    val vinCopiedMsg = stringResource(R.string.vehicle_vin_copied)
    // The semantics block on the save button is not composable and cannot call stringResource, so
    // the text must be resolved here.
    val disabledDescription = stringResource(R.string.disabled_upgrade_description)

    // Dialog visibility lives in plain remember rather than in the view model, so a configuration
    // change resets both flags to false and closes any open dialog.
    var showMakeDialog by remember { mutableStateOf(false) }
    var showCustomMakeDialog by remember { mutableStateOf(false) }

    // One-shot effects from the view model: navigation and snackbar messages
    AddEditVehicleEffectsHandler(viewModel, backStack, snackbarHostState, vinCopiedMsg)

    // The paywall sheet's visibility and pending state come from the view model. Dismissing the
    // sheet is sent back as an event rather than hidden locally, so the state stays the single
    // source.
    PaywallScaffold(
        snackbarHostState = snackbarHostState,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text =
                            if (state.isEditMode) {
                                // isEditMode alone picks the title, so a screen opened with a
                                // vehicleId shows the edit wording once the view model reports
                                // edit mode.
                                stringResource(R.string.vehicle_edit)
                            } else {
                                stringResource(R.string.vehicle_add)
                            },
                        modifier = Modifier.testTag(TestTags.SCREEN_TITLE),
                    )
                },
                navigationIcon = {
                    TopBarBackButton(onClick = { backStack.removeLastOrNull() })
                },
                actions = {
                    TextButton(
                        onClick = {
                            if (state.isReadOnly) {
                                // In read-only mode a tap never sends Save. The view model is told
                                // about the blocked write instead, and it decides how to respond.
                                viewModel.onEvent(AddEditVehicleEvent.BlockedWriteAttempted)
                            } else {
                                // Together with `enabled = !state.isSaving || state.isReadOnly`
                                // this gives three cases. Saving and not read-only disables the
                                // button, which stops double saves. Read-only keeps it enabled
                                // even mid-save so the blocked attempt can still be reported.
                                // Otherwise the button is enabled.
                                viewModel.onEvent(AddEditVehicleEvent.Save)
                            }
                        },
                        modifier =
                            Modifier
                                .testTag(TestTags.SAVE_BUTTON)
                                .semantics {
                                    // A read-only button stays technically enabled, so
                                    // accessibility services would announce it as active. The
                                    // state description gives the reason it looks disabled, and
                                    // the role is set explicitly.
                                    if (state.isReadOnly) {
                                        stateDescription = disabledDescription
                                        role = Role.Button
                                    }
                                },
                        enabled = !state.isSaving || state.isReadOnly,
                        colors =
                            if (state.isReadOnly) {
                                // 0.38 alpha on onSurface imitates the Material disabled look
                                // while the button remains clickable.
                                ButtonDefaults.textButtonColors(
                                    contentColor =
                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                                )
                            } else {
                                // Default colors apply whenever the button is not read-only,
                                // including while it is disabled during a save.
                                ButtonDefaults.textButtonColors()
                            },
                    ) {
                        Text(stringResource(R.string.action_save))
                    }
                },
                colors = appTopAppBarColors(),
            )
        },
        showPaywallSheet = state.showPaywallSheet,
        isPremiumPending = state.isPremiumPending,
        onDismissPaywallSheet = { viewModel.onEvent(AddEditVehicleEvent.DismissPaywallSheet) },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Nickname
            OutlinedTextField(
                value = state.nickname,
                onValueChange = { viewModel.onEvent(AddEditVehicleEvent.NicknameChanged(it)) },
                label = { Text(stringResource(R.string.vehicle_nickname)) },
                isError = state.nicknameError != null,
                supportingText =
                    if (state.nicknameError != null) {
                        { Text(stringResource(R.string.error_required_field)) }
                    } else {
                        // Only whether nicknameError is null matters here. Any non-null value
                        // shows the same required-field message, and null removes the supporting
                        // text slot entirely.
                        null
                    },
                singleLine = true,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.VEHICLE_NICKNAME_FIELD),
            )

            Spacer(Modifier.height(8.dp))

            // Make — opens MakePickerDialog
            // Wrap in a Box with clickable to open the dialog
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.MAKE_FIELD)
                        .clickable { showMakeDialog = true },
                contentAlignment = Alignment.TopStart,
            ) {
                // The field is disabled so it never takes focus or opens the keyboard, and its
                // onValueChange does nothing. A disabled field does not consume taps, so the
                // enclosing Box's clickable receives them. The disabled colors are overridden so
                // the field still looks like an active input.
                OutlinedTextField(
                    value = state.make,
                    onValueChange = { },
                    label = { Text(stringResource(R.string.vehicle_make)) },
                    trailingIcon = {
                        Icon(
                            imageVector = Icons.Filled.ArrowDropDown,
                            contentDescription = null,
                        )
                    },
                    singleLine = true,
                    enabled = false,
                    modifier = Modifier.fillMaxWidth(),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            disabledTextColor = MaterialTheme.colorScheme.onSurface,
                            disabledBorderColor = MaterialTheme.colorScheme.outline,
                            disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            disabledTrailingIconColor =
                                MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                )
            }

            Spacer(Modifier.height(8.dp))

            // Model
            OutlinedTextField(
                value = state.model,
                onValueChange = { viewModel.onEvent(AddEditVehicleEvent.ModelChanged(it)) },
                label = { Text(stringResource(R.string.vehicle_model)) },
                singleLine = true,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.VEHICLE_MODEL_FIELD),
            )

            Spacer(Modifier.height(8.dp))

            // Year
            OutlinedTextField(
                value = state.year,
                onValueChange = { viewModel.onEvent(AddEditVehicleEvent.YearChanged(it)) },
                label = { Text(stringResource(R.string.vehicle_year)) },
                isError = state.yearError != null,
                supportingText =
                    if (state.yearError != null) {
                        { Text(stringResource(R.string.error_invalid_year)) }
                    } else {
                        // KeyboardType.Number only chooses which keyboard appears and does not
                        // filter text, so YearChanged can still receive non-digit input such as
                        // pasted text. Any non-null yearError shows the same invalid-year message.
                        null
                    },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.VEHICLE_YEAR_FIELD),
            )

            Spacer(Modifier.height(8.dp))

            // VIN — with copy icon button
            OutlinedTextField(
                value = state.vin,
                onValueChange = { viewModel.onEvent(AddEditVehicleEvent.VinChanged(it)) },
                label = { Text(stringResource(R.string.vehicle_vin)) },
                isError = state.vinError != null,
                supportingText =
                    if (state.vinError != null) {
                        { Text(stringResource(R.string.error_duplicate_vin)) }
                    } else {
                        // Whatever the value of vinError, the message shown is always the
                        // duplicate-VIN text.
                        null
                    },
                singleLine = true,
                trailingIcon = {
                    if (state.vin.isNotBlank()) {
                        // The copy button appears only when the VIN has non-whitespace text, so a
                        // value of "   " shows no icon. The copy itself happens through the
                        // CopyVin event, and the confirmation snackbar uses vinCopiedMsg via the
                        // effects handler.
                        IconButton(
                            onClick = { viewModel.onEvent(AddEditVehicleEvent.CopyVin) },
                            modifier = Modifier.testTag(TestTags.VEHICLE_VIN_COPY_BUTTON),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.ContentCopy,
                                contentDescription =
                                    stringResource(R.string.action_copy_vin_content_description),
                            )
                        }
                    }
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.VEHICLE_VIN_FIELD),
            )

            Spacer(Modifier.height(8.dp))

            // License Plate
            OutlinedTextField(
                value = state.licensePlate,
                onValueChange = { viewModel.onEvent(AddEditVehicleEvent.LicensePlateChanged(it)) },
                label = { Text(stringResource(R.string.vehicle_license_plate)) },
                singleLine = true,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(TestTags.VEHICLE_LICENSE_PLATE_FIELD),
            )

            // A 16dp gap, double the 8dp used between the text fields, separates the free-text
            // inputs from the unit selector.
            Spacer(Modifier.height(16.dp))

            // Odometer unit segment control — FilterChip row
            Text(
                text = stringResource(R.string.vehicle_odometer_unit),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            // The two chips act as a single-choice control: each one's selected flag is an
            // equality test against state.odometerUnit, so at most one is highlighted. Tapping
            // either chip sends the unit and does not toggle it off.
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    selected = state.odometerUnit == OdometerUnit.KM,
                    onClick = { viewModel.onEvent(AddEditVehicleEvent.OdometerUnitChanged(OdometerUnit.KM)) },
                    label = { Text(stringResource(R.string.km)) },
                )
                // padding(4.dp) on a Spacer adds 4dp on each side, giving an 8dp gap between the
                // chips.
                Spacer(Modifier.padding(4.dp))
                FilterChip(
                    selected = state.odometerUnit == OdometerUnit.MI,
                    onClick = { viewModel.onEvent(AddEditVehicleEvent.OdometerUnitChanged(OdometerUnit.MI)) },
                    label = { Text(stringResource(R.string.mi)) },
                )
            }

            // Save error display
            if (state.saveError != null) {
                // The save error is shown as raw text from the state rather than as a string
                // resource, and it sits below the form inside the scrolling column.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = state.saveError!!,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }

    // Primary make picker dialog
    if (showMakeDialog) {
        // The dialogs are composed after PaywallScaffold and outside its layout, since they open
        // as separate dialog windows. Picking a listed make sends MakeChanged and closes the
        // picker in the same callback.
        MakePickerDialog(
            selectedMake = state.make,
            onMakeSelected = { make ->
                viewModel.onEvent(AddEditVehicleEvent.MakeChanged(make))
                showMakeDialog = false
            },
            onOtherSelected = {
                // "Other" → open CustomMakeDialog, dismiss MakePickerDialog
                showMakeDialog = false
                showCustomMakeDialog = true
            },
            onDismiss = { showMakeDialog = false },
        )
    }

    // CustomMakeDialog — reachable only from "Other" path
    if (showCustomMakeDialog) {
        // This dialog opens only from the picker's Other path, which clears showMakeDialog in the
        // same step, so the two dialogs are never shown together. A confirmed custom make goes
        // through the same MakeChanged event as a listed make, so the view model handles both
        // alike.
        CustomMakeDialog(
            onConfirm = { customMake ->
                viewModel.onEvent(AddEditVehicleEvent.MakeChanged(customMake))
                showCustomMakeDialog = false
            },
            onDismiss = { showCustomMakeDialog = false },
        )
    }
}
