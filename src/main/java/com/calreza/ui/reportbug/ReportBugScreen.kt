/*
 * Renders the form for sending a bug report or a suggestion: a type selector, summary, description
 * and contact email fields, a device info card and an optional disclosure. Every shown value is
 * read from the view model's state flow, and every edit goes back as a ReportBugEvent through
 * onEvent, so the composable holds no copy of the form data. Its only local UI state is whether
 * the device info dialog is open. One-off effects are collected in a coroutine started on entry,
 * and while state.isSubmitting is true the inputs, the back button and the submit action are all
 * disabled.
 */
package com.calreza.ui.reportbug

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.util.ViewModelFactory

/**
 * The default view model is built through ViewModelFactory from the application context, which
 * must be a CalrezaApplication or the cast throws a ClassCastException. Tests or previews can pass
 * their own ReportBugViewModel instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportBugScreen(
    backStack: NavBackStack<NavKey>,
    viewModel: ReportBugViewModel =
        viewModel(
            factory =
                ViewModelFactory(
                    LocalContext.current.applicationContext as CalrezaApplication,
                ),
        ),
) {
    // Collection stops when the lifecycle drops below STARTED, so no state updates are processed
    // while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The snackbar host state is remembered so the same instance is shared by the effect collector
    // and the Scaffold across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    val scrollState = rememberScrollState()
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, unlike
    // the plain remember used for the snackbar state.
    var showDeviceInfo by rememberSaveable { mutableStateOf(false) }

    // The Unit key starts this coroutine once, when the screen enters composition, and
    // recomposition does not restart it. The suspend block comes from CollectReportBugEffects,
    // which receives the view model, snackbar host, back stack and context it needs.
    LaunchedEffect(
        Unit,
        CollectReportBugEffects(viewModel, snackbarHostState, backStack, context),
    )

    // The dialog's toggle does not change local state: it sends IncludeDeviceInfoChanged, and the
    // new value comes back through state. Dismissing only closes the dialog.
    if (showDeviceInfo) {
        DeviceInfoDialog(
            state,
            { viewModel.onEvent(ReportBugEvent.IncludeDeviceInfoChanged(it)) },
            { showDeviceInfo = false },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_report_bug)) },
                navigationIcon = {
                    TopBarBackButton(
                        onClick = { backStack.removeLastOrNull() },
                        enabled = !state.isSubmitting,
                    )
                },
                actions = {
                    if (state.isSubmitting) {
                        // While a submission is running, the submit button is swapped for this
                        // spinner, so Submit cannot be sent a second time from here.
                        CircularProgressIndicator(
                            modifier =
                                Modifier
                                    .size(24.dp)
                                    .padding(end = 16.dp)
                                    .testTag("report_bug_loading"),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // canSubmit comes from the view model, so the rules for when the button is
                        // enabled live there, not in this screen.
                        TextButton(
                            onClick = { viewModel.onEvent(ReportBugEvent.Submit) },
                            enabled = state.canSubmit,
                            modifier = Modifier.testTag("report_bug_submit_button"),
                        ) {
                            Text(stringResource(R.string.report_bug_submit))
                        }
                    }
                },
                colors = appTopAppBarColors(),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The linear bar repeats the spinner's signal inside the content area for as long as
            // isSubmitting is true.
            if (state.isSubmitting) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Text(
                text = stringResource(R.string.report_bug_type_section),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // itemShape(index, count) must match each button's position and the total number of
            // buttons. If a third ReportType gets a button, both existing calls must change their
            // count from 2 to 3, or the rounded corners will be drawn wrong.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = state.type == ReportType.BUG,
                    onClick = {
                        viewModel.onEvent(ReportBugEvent.TypeChanged(ReportType.BUG))
                    },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                    modifier = Modifier.testTag("report_bug_type_bug"),
                    enabled = !state.isSubmitting,
                    label = { Text(stringResource(R.string.report_bug_type_bug)) },
                )
                SegmentedButton(
                    selected = state.type == ReportType.SUGGESTION,
                    onClick = {
                        viewModel.onEvent(ReportBugEvent.TypeChanged(ReportType.SUGGESTION))
                    },
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                    modifier = Modifier.testTag("report_bug_type_suggestion"),
                    enabled = !state.isSubmitting,
                    label = { Text(stringResource(R.string.report_bug_type_suggestion)) },
                )
            }

            // The counter shows the current length against the view model's limit. For example, a
            // 12-character summary reads "12/" followed by MAX_SUMMARY_LENGTH. This screen only
            // displays the limit; it does not cut text to fit.
            OutlinedTextField(
                value = state.summary,
                onValueChange = { viewModel.onEvent(ReportBugEvent.SummaryChanged(it)) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("report_bug_summary_field"),
                label = {
                    Text(
                        stringResource(
                            R.string.report_bug_summary,
                        ),
                    )
                },
                supportingText = {
                    Text(text = "${state.summary.length}/${ReportBugViewModel.MAX_SUMMARY_LENGTH}", modifier = Modifier.fillMaxWidth())
                },
                singleLine = true,
                enabled = !state.isSubmitting,
            )

            // The fixed 160dp height keeps this multi-line field from growing as text is added, so
            // longer descriptions scroll inside the field and the form around it does not shift.
            OutlinedTextField(
                value = state.description,
                onValueChange = { viewModel.onEvent(ReportBugEvent.DescriptionChanged(it)) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .testTag("report_bug_description_field"),
                label = {
                    Text(
                        stringResource(
                            R.string.report_bug_description,
                        ),
                    )
                },
                supportingText = {
                    Text(text = "${state.description.length}/${ReportBugViewModel.MAX_DESCRIPTION_LENGTH}", modifier = Modifier.fillMaxWidth())
                },
                enabled = !state.isSubmitting,
            )

            // isEmailInvalid is worked out in the view model. This field only reflects it, with
            // the error colour and a message below the field.
            OutlinedTextField(
                value = state.contactEmail,
                onValueChange = { viewModel.onEvent(ReportBugEvent.ContactEmailChanged(it)) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("report_bug_email_field"),
                label = {
                    Text(
                        stringResource(
                            R.string.report_bug_contact_email,
                        ),
                    )
                },
                isError = state.isEmailInvalid,
                supportingText =
                    if (state.isEmailInvalid) {
                        { Text(text = stringResource(R.string.report_bug_contact_email_invalid)) }
                    } else {
                        // Passing null rather than an empty Text means the field gets no
                        // supporting text slot when the address is valid.
                        null
                    },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                enabled = !state.isSubmitting,
            )

            // Device info card; tapping it opens the device info dialog
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
            ) {
                // clickable comes before padding in the chain, so the whole card, including its
                // 16dp inset, responds to taps. The click label gives accessibility services a
                // description of the action, since the icon has no content description.
                Row(
                    modifier =
                        Modifier
                            .testTag("report_bug_device_info_card")
                            .fillMaxWidth()
                            .clickable(
                                enabled = !state.isSubmitting,
                                onClickLabel = stringResource(R.string.action_view_more),
                                onClick = { showDeviceInfo = true },
                            ).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the title take all the width the icon leaves, which pushes
                    // the icon to the right edge.
                    Text(
                        text = stringResource(R.string.report_bug_device_info_payload),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    // The icon is decorative only; the row's onClickLabel already tells screen
                    // readers what tapping does.
                    Icon(
                        imageVector = Icons.Default.ExpandMore,
                        contentDescription = null,
                    )
                }
            }

            // The disclosure appears only when crashReportingEnabled is false; when crash
            // reporting is on, nothing is shown here.
            if (!state.crashReportingEnabled) {
                Text(
                    text = stringResource(R.string.report_bug_sentry_opt_out_disclosure),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("report_bug_disclosure"),
                )
            }
        }
    }
}
