/*
 * Hosts the app's Navigation3 screen graph and its two-step setup walkthrough. AppNavGraph seeds a
 * saveable back stack from the start key plus the parents that withParentBackStack adds. It shares
 * that stack through LocalNavBackStack and maps each key type to its screen. Each new top entry is
 * handed to a collector built from the context. toSavedRoute and toNavKey convert keys to and from
 * pipe-separated strings with URI-encoded arguments, and restoreSavedNavRoute parses the string
 * stored under NAV_PREFS and KEY_LAST_ROUTE. SetupScreen steps from a folder picker to a
 * crash-reporting opt-in, then launches CompleteSetup in a coroutine.
 */
package com.calreza.ui.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import com.calreza.R
import com.calreza.CalrezaApplication
import com.calreza.ui.components.PrivacyPolicyDialog
import com.calreza.ui.components.TopBarBackButton
import com.calreza.ui.records.AddEditRecordScreen
import com.calreza.ui.records.ImageViewerScreen
import com.calreza.ui.records.RecordDetailScreen
import com.calreza.ui.records.VehicleDetailScreen
import com.calreza.ui.reportbug.ReportBugScreen
import com.calreza.ui.settings.CategoriesScreen
import com.calreza.ui.settings.SettingsScreen
import com.calreza.ui.theme.appTopAppBarColors
import com.calreza.ui.vehicles.AddEditVehicleScreen
import com.calreza.ui.vehicles.VehicleListScreen
import kotlinx.coroutines.launch

// SharedPreferences file holding navigation state.
internal const val NAV_PREFS = "calreza_navigation"
// Key for the last visited route.
internal const val KEY_LAST_ROUTE = "last_route"
// Saved route string part count for routes without args.
private const val ROUTE_PART_COUNT_SIMPLE = 1
// Saved route string part count for routes with one arg.
private const val ROUTE_PART_COUNT_WITH_ONE_ARG = 2
// Saved route string part count for routes with two args.
private const val ROUTE_PART_COUNT_WITH_TWO_ARGS = 3
// Back stack size at which only the root entry remains.
private const val ROOT_BACK_STACK_SIZE = 1

/**
 * Argument-free routes, keyed by the exact strings toSavedRoute writes for them. toNavKey uses
 * this map both to test the first segment and to look up the key, so a name added in one place
 * must be added in the other.
 */
private val simpleSavedRoutes: Map<String, NavKey> = mapOf(
    "setup" to Setup,
    "vehicle-list" to VehicleList,
    "add-vehicle" to AddVehicle,
    "settings" to Settings,
    "categories" to Categories,
    "report-bug" to ReportBug
)

// Back stack provided by AppNavGraph to its screens.
val LocalNavBackStack: ProvidableCompositionLocal<NavBackStack<NavKey>> = compositionLocalOf<NavBackStack<NavKey>> {
    // Reading LocalNavBackStack outside AppNavGraph's provider throws IllegalStateException
    // instead of returning a default stack.
    error("No backstack")
}

/**
 * Root navigation component using Jetpack Navigation3.
 *
 * The top route is handed to a collector whenever it changes. Pushes and pops use
 * 450 ms slide-and-fade transitions with Material 3 emphasized easing.
 */
@Composable
fun AppNavGraph(startDestination: NavKey) {
    val context = LocalContext.current
    // The spread turns the parent list into varargs. For example, EditRecord("v1", "r1") starts
    // with four entries: VehicleList, VehicleDetail(v1), RecordDetail(v1, r1), EditRecord.
    val backStack = rememberNavBackStack(*startDestination.withParentBackStack().toTypedArray())
    // Keyed on the stack instance, so the collection restarts only if rememberNavBackStack yields
    // a different stack.
    LaunchedEffect(backStack) {
        // snapshotFlow re-reads lastOrNull whenever the stack changes and skips values equal to
        // the previous one, so a push followed by a pop back to the same key emits that key again
        // only after the intermediate top.
        snapshotFlow { backStack.lastOrNull() }.collect(LastRouteSaver(context))
    }

    CompositionLocalProvider(LocalNavBackStack provides backStack) {
        // Boundary-guarded pop: prevents popping the last entry from leaving an empty stack.
        val onBack: () -> Unit = remember(backStack) { { backStack.popNonRoot() } }
        // transitionSpec runs when an entry is pushed and popTransitionSpec when one is removed.
        // onBack is the guarded pop, so system back on a single-entry stack removes nothing.
        NavDisplay(
            backStack = backStack,
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            onBack = onBack,
            // Each entry gets its own saved state and ViewModelStore, cleared when it is popped.
            entryDecorators = listOf(rememberSaveableStateHolderNavEntryDecorator(), rememberViewModelStoreNavEntryDecorator()),
            transitionSpec = { modernForwardSpec() },
            popTransitionSpec = { modernBackwardSpec() },
            entryProvider = entryProvider {
                // Setup is the one entry not wrapped in VanillaEntry, because SetupScreen draws
                // its own Scaffold for each step.
                entry<Setup> { SetupScreen() }

                // Vehicles
                entry<VehicleList> { VanillaEntry { VehicleListScreen(backStack) } }
                // The add and edit flows share one screen; a null vehicleId for AddVehicle, versus
                // the key's id for EditVehicle, is what separates them.
                entry<AddVehicle> { VanillaEntry { AddEditVehicleScreen(vehicleId = null, backStack) } }
                entry<EditVehicle> { key -> VanillaEntry { AddEditVehicleScreen(vehicleId = key.vehicleId, backStack) } }

                // Vehicle detail
                entry<VehicleDetail> { key -> VanillaEntry { VehicleDetailScreen(vehicleId = key.vehicleId, backStack) } }

                // Service records
                entry<AddRecord> { key -> VanillaEntry { AddEditRecordScreen(vehicleId = key.vehicleId, recordId = null, backStack) } }
                // As with vehicles, AddRecord passes recordId = null while EditRecord passes the
                // key's record id to the same screen.
                entry<EditRecord> { key -> VanillaEntry { AddEditRecordScreen(vehicleId = key.vehicleId, recordId = key.recordId, backStack) } }
                entry<RecordDetail> { key -> VanillaEntry { RecordDetailScreen(vehicleId = key.vehicleId, recordId = key.recordId, backStack) } }

                // Settings & support
                entry<Settings> { VanillaEntry { SettingsScreen(backStack) } }
                entry<Categories> { VanillaEntry { CategoriesScreen(backStack) } }
                entry<ReportBug> { VanillaEntry { ReportBugScreen(backStack) } }

                // Image viewer
                entry<ImageViewer> { key -> VanillaEntry { ImageViewerScreen(uriString = key.uriString, backStack) } }
            }
        )
    }
}

/**
 * Builds a synthetic back stack of parent routes so that a start route opens
 * with its parent screens beneath it.
 */
fun NavKey.withParentBackStack(): List<NavKey> = when (this) {
    // These four keys match by equality and all get VehicleList beneath them. The typed keys below
    // match by class and reuse their own ids to build the parent keys.
    AddVehicle,
    Settings,
    Categories,
    ReportBug -> listOf(VehicleList, this)

    is EditVehicle -> listOf(VehicleList, this)
    is VehicleDetail -> listOf(VehicleList, this)
    is AddRecord -> listOf(VehicleList, VehicleDetail(vehicleId), this)
    is EditRecord -> listOf(VehicleList, VehicleDetail(vehicleId), RecordDetail(vehicleId, recordId), this)
    is RecordDetail -> listOf(VehicleList, VehicleDetail(vehicleId), this)
    is ImageViewer -> listOf(VehicleList, this)
    else -> listOf(this)
}

/** Removes the top entry unless it is the root, preventing an empty back stack. */
fun NavBackStack<NavKey>.popNonRoot(): Boolean = when {
    // With one entry or none, nothing is removed and false is returned. The NavDisplay onBack
    // lambda discards this result.
    size > ROOT_BACK_STACK_SIZE -> {
        removeLastOrNull()
        true
    }
    else -> false
}

/**
 * Material 3 emphasized easing approximation.
 * CSS-like cubic-bezier(0.35, 0, 0, 1) gives the modern accelerate-then-settle feel.
 */
private val MaterialEmphasizedEasing = CubicBezierEasing(0.35f, 0f, 0f, 1f)

/** Duration for push/pop animations (ms). */
private const val STANDARD_DURATION = 450

/** Forward (push): slide new screen from the right, old screen drifts left at 1/4 offset. */
private fun <T> AnimatedContentTransitionScope<T>.modernForwardSpec(): ContentTransform {
    // The slide lambda receives the full width; returning it starts the incoming screen one width
    // off to the right.
    val enter = slideInHorizontally(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing)) { it } +
        fadeIn(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing))
    // The outgoing screen moves only a quarter width; for example, at 1080 px wide it ends at -270
    // px while fading out.
    val exit = slideOutHorizontally(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing)) { -it / 4 } +
        fadeOut(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing))
    // A z-index of 1 draws the incoming screen above the outgoing one, so the full-width slide
    // covers the drifting screen.
    return (enter togetherWith exit).apply { targetContentZIndex = 1f }
}

/** Backward (pop): old screen slides right off-screen, new screen drifts in from 1/4 offset on the left. */
private fun <T> AnimatedContentTransitionScope<T>.modernBackwardSpec(): ContentTransform {
    // This mirrors the push: the revealed screen starts at -width/4 (for example, -270 px at 1080
    // px wide) and settles at 0.
    val enter = slideInHorizontally(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing)) { -it / 4 } +
        fadeIn(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing))
    val exit = slideOutHorizontally(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing)) { it } +
        fadeOut(tween(STANDARD_DURATION, 0, MaterialEmphasizedEasing))
    // A target z-index of -1 keeps the leaving screen on top, so it visibly slides off to the
    // right over the screen being revealed.
    return (enter togetherWith exit).apply { targetContentZIndex = -1f }
}

/** Reads the last saved route back into a [NavKey], or null if none is stored or it can't be parsed. */
fun Context.restoreSavedNavRoute(): NavKey? {
    // The default of null is returned when the key has never been written; MODE_PRIVATE limits the
    // file to this app.
    val saved = getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE)
        .getString(KEY_LAST_ROUTE, null)
    // A stored string that toNavKey rejects also yields null, so callers handle "nothing saved"
    // and "unreadable" the same way.
    return saved?.toNavKey()
}

/** Encodes the route as a compact string, or null for routes that are not saved. */
fun NavKey.toSavedRoute(): String? = when (this) {
    // Setup is saved like any other route, but withParentBackStack gives it no parents, so it
    // restores as a single-entry stack.
    Setup -> "setup"
    VehicleList -> "vehicle-list"
    AddVehicle -> "add-vehicle"
    is EditVehicle -> "edit-vehicle|${vehicleId.encodeRoutePart()}"
    is VehicleDetail -> "vehicle-detail|${vehicleId.encodeRoutePart()}"
    is AddRecord -> "add-record|${vehicleId.encodeRoutePart()}"
    is EditRecord -> "edit-record|${vehicleId.encodeRoutePart()}|${recordId.encodeRoutePart()}"
    is RecordDetail -> "record-detail|${vehicleId.encodeRoutePart()}|${recordId.encodeRoutePart()}"
    Settings -> "settings"
    Categories -> "categories"
    ReportBug -> "report-bug"
    is ImageViewer -> "image-viewer|${uriString.encodeRoutePart()}"
    else -> null
}

/**
 * Inverse of toSavedRoute: the first segment picks the route and the segment count must match
 * exactly, or null is returned. For example, "vehicle-detail|v%201" splits into two parts and
 * yields VehicleDetail("v 1").
 */
fun String.toNavKey(): NavKey? {
    // split always returns at least one element, so first() cannot throw. Arguments were
    // URI-encoded, which escapes any "|" inside an id, so only separators split.
    val parts = split("|")
    return when (parts.first()) {
        in simpleSavedRoutes -> if (parts.size == ROUTE_PART_COUNT_SIMPLE) simpleSavedRoutes[parts.first()] else null
        "edit-vehicle" ->
            parts.oneArgRoute(EditVehicleFactory)
        "vehicle-detail" ->
            parts.oneArgRoute(VehicleDetailFactory)
        "add-record" ->
            parts.oneArgRoute(AddRecordFactory)
        "edit-record" -> if (parts.size == ROUTE_PART_COUNT_WITH_TWO_ARGS) {
            // Index 1 is the vehicle id and index 2 the record id, in the same order toSavedRoute
            // writes them.
            EditRecord(parts[1].decodeRoutePart(), parts[2].decodeRoutePart())
        } else {
            null
        }
        "record-detail" -> if (parts.size == ROUTE_PART_COUNT_WITH_TWO_ARGS) {
            RecordDetail(parts[1].decodeRoutePart(), parts[2].decodeRoutePart())
        } else {
            null
        }
        "image-viewer" ->
            parts.oneArgRoute(ImageViewerFactory)
        else -> null
    }
}

/**
 * Shared one-argument check: "add-record|a|b" has three parts and yields null rather than ignoring
 * the extra segment.
 */
private fun List<String>.oneArgRoute(factory: (String) -> NavKey): NavKey? =
    if (size == ROUTE_PART_COUNT_WITH_ONE_ARG) factory(this[1].decodeRoutePart()) else null

/**
 * Uri.encode escapes "|" (as %7C) along with other reserved characters, which keeps the separator
 * unambiguous in toSavedRoute output.
 */
private fun String.encodeRoutePart(): String = Uri.encode(this)

/**
 * Must stay paired with encodeRoutePart, or restored ids would differ from the ones that were
 * saved.
 */
private fun String.decodeRoutePart(): String = Uri.decode(this)

/**
 * Fills the whole screen with the app's background before drawing the pushed
 * screen contents on top.
 */
@Composable
private fun VanillaEntry(content: @Composable () -> Unit) {
    // The full-size Surface in the background colour keeps each pushed screen opaque while two
    // screens overlap and fade during a transition.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        content()
    }
}

/**
 * Scaffold for Setup walkthrough step 2 (crash reporting), with a top bar and back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupStep2Scaffold(onBack: () -> Unit, content: @Composable () -> Unit) {
    // innerPadding is applied to the content box so step 2 content starts below the top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.setup_step_2_of_2)) },
                navigationIcon = { TopBarBackButton(onBack) },
                colors = appTopAppBarColors()
            )
        }
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) { content() }
    }
}

/**
 * Setup walkthrough with two steps: folder pick, then crash-reporting opt-in.
 * System back on step 2 returns to step 1.
 */
@Composable
fun SetupScreen() {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not CalrezaApplication.
    val app = context.applicationContext as CalrezaApplication
    val scope = rememberCoroutineScope()
    // Step 1 is the folder picker and step 2 the crash-reporting opt-in. rememberSaveable keeps
    // the current step across activity recreation.
    var step by rememberSaveable { mutableStateOf(1) }
    // The State object itself is kept, not just its value, so the same holder can be passed to
    // CompleteSetup. The URI is stored as a String so it can be saved.
    val selectedUriState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedUri by selectedUriState
    // Crash reporting opt-in defaults to on.
    val crashReportingEnabledState = rememberSaveable { mutableStateOf(true) }
    var crashReportingEnabled by crashReportingEnabledState
    // Enabled only on step 2; on step 1, system back is left to other handlers.
    BackHandler(enabled = step == 2) { step = 1 }

    // OpenDocumentTree returns null when the user cancels, so the screen stays on step 1 with
    // nothing recorded.
    val folderPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            // Both read and write grants are persisted before advancing, so folder access outlives
            // the current process.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The URI is recorded before the step changes, so step 2 always has a selected folder.
            selectedUri = uri.toString()
            step = 2
        }
    }

    // Crossfade is keyed on the step number; any value other than 1 or 2 falls to the empty branch
    // and draws nothing.
    Crossfade(targetState = step, label = "SetupStep") { current ->
        when (current) {
            1 -> Scaffold { innerPadding ->
                Box(modifier = Modifier.padding(innerPadding)) {
                    // Passing null starts the tree picker without a suggested initial folder.
                    SetupStepFolder(onChooseFolder = { folderPicker.launch(null) })
                }
            }

            // The top-bar back button does the same as system back on this step: it returns to
            // step 1 and keeps the chosen URI.
            2 -> SetupStep2Scaffold(onBack = { step = 1 }) {
                // onComplete launches CompleteSetup in the composition's coroutine scope, which is
                // cancelled if SetupScreen leaves composition. CompleteSetup gets the two State
                // holders rather than copies of their values.
                SetupStepSentry(
                    enabled = crashReportingEnabled,
                    onEnabledChange = { crashReportingEnabled = it },
                    onComplete = {
                        scope.launch(
                            block = CompleteSetup(
                                app,
                                crashReportingEnabledState,
                                selectedUriState
                            )
                        )
                    }
                )
            }

            else -> {}
        }
    }
}

/**
 * A stateless, centred column of title, description and choose-folder button; all behaviour comes
 * from onChooseFolder.
 */
@Composable
private fun SetupStepFolder(onChooseFolder: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.setup_title),
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.setup_description),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        Button(onClick = onChooseFolder) {
            Text(stringResource(R.string.setup_choose_folder))
        }
    }
}

/**
 * The toggle value is hoisted to the caller through enabled and onEnabledChange; this function
 * owns only the privacy dialog's visibility.
 */
@Composable
fun SetupStepSentry(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onComplete: () -> Unit
) {
    // Saved across recreation, so an open privacy dialog reappears after rotation.
    var showPrivacyDialog by rememberSaveable { mutableStateOf(false) }
    if (showPrivacyDialog) {
        PrivacyPolicyDialog(onDismissRequest = { showPrivacyDialog = false })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(32.dp))
        // The null contentDescription marks the icon as decorative; the headline below carries the
        // meaning for accessibility.
        Icon(
            imageVector = Icons.Default.BugReport,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.settings_crash_reporting),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.settings_crash_reporting_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                // The transparent ListItem container lets the card's surfaceContainerLow colour
                // show through behind the switch row.
                ListItem(
                    headlineContent = {
                        Text(
                            text = stringResource(R.string.settings_send_crash_reports),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    },
                    trailingContent = {
                        Switch(
                            checked = enabled,
                            onCheckedChange = onEnabledChange,
                            modifier = Modifier.testTag("setup_crash_reporting_toggle")
                        )
                    },
                    colors = ListItemDefaults.colors(
                        containerColor = Color.Transparent
                    )
                )
                // The test tags on this button and the switch are the handles UI tests use to find
                // them.
                TextButton(
                    onClick = { showPrivacyDialog = true },
                    modifier = Modifier
                        .padding(start = 16.dp, bottom = 8.dp)
                        .testTag("privacy_learn_more")
                ) {
                    Text(stringResource(R.string.action_learn_more))
                }
            }
        }

        // The weighted spacer takes any leftover height, pushing the complete button to the bottom
        // of the column.
        Spacer(Modifier.weight(1f))
        // This fixed gap keeps at least 32 dp above the button even when the weighted spacer gets
        // no height.
        Spacer(Modifier.height(32.dp))

        Button(
            onClick = onComplete,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.setup_complete))
        }
    }
}
