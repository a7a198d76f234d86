/*
 * Hosts the app's single Compose screen and keeps billing and repository data in step with the
 * activity lifecycle. onCreate opens the billing connection, and later resumes refresh billing and
 * then the vehicle, record and category repositories. MainContent chooses the start destination
 * from the stored vault URI. It shows a crash-log dialog from a previous run and a migration
 * notice, and builds the navigation graph only once a destination is known.
 */
package com.calreza

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation3.runtime.NavKey
import com.calreza.data.preferences.AppPreferences
import com.calreza.ui.navigation.AppNavGraph
import com.calreza.ui.navigation.Setup
import com.calreza.ui.navigation.VehicleList
import com.calreza.ui.navigation.restoreSavedNavRoute
import com.calreza.ui.theme.CalrezaTheme
import com.calreza.util.CrashReporter
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * True only from onCreate until the next onResume, which clears it and returns without
     * refreshing; each recreation through onCreate sets it again.
     */
    private var skipNextRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val calrezaApp = application as CalrezaApplication

        // Connect first, then skip one resume refresh.
        calrezaApp.billingManager.startConnection()
        skipNextRefresh = true

        setContent {
            CalrezaTheme {
                MainContent(calrezaApp)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (skipNextRefresh) {
            skipNextRefresh = false
            return
        }
        
        val calrezaApp = application as CalrezaApplication
        calrezaApp.billingManager.refresh()
        
        // The three refreshes run one after another in a single coroutine, so records start only
        // after vehicles finish; lifecycleScope cancels the coroutine when the activity is
        // destroyed.
        lifecycleScope.launch {
            calrezaApp.vehicleRepository.refresh()
            calrezaApp.recordRepository.refresh()
            calrezaApp.categoryRepository.refresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Rotation and other configuration changes destroy and recreate the activity, so the
        // connection is ended only on a real finish; the recreated activity calls startConnection
        // again.
        if (!isChangingConfigurations) {
            val calrezaApp = application as CalrezaApplication
            calrezaApp.billingManager.endConnection()
        }
    }
}

@Composable
fun MainContent(application: CalrezaApplication) {
    val context = LocalContext.current
    // Stays null until an effect resolves it, and while it is null no navigation graph is
    // composed.
    var startDestination by remember { mutableStateOf<NavKey?>(null) }
    // Non-null when a crash log from a previous run was found; shown in a dialog.
    var crashLog by remember { mutableStateOf<String?>(null) }
    // One-time notice shown after the app's files have been migrated.
    val showMigrationSuccessState = remember { mutableStateOf(false) }
    // The state object is kept alongside the delegate so collectMigrationEvents can set it from
    // outside this composable.
    var showMigrationSuccess by showMigrationSuccessState
    // Read the vault URI synchronously so the first composition already knows
    // whether a vault was previously configured.
    val initialUri = remember { application.preferences.getVaultUriSync() }
    // Seeding the flow with the synchronously read URI means the first effect run already sees a
    // configured vault, before the DataStore-style flow emits.
    val prefs by application.preferences.preferences.collectAsStateWithLifecycle(initialValue = AppPreferences(initialUri))

    // Re-runs when the vault URI or crashLog changes. While a crash log is pending it does
    // nothing, and once the dialog sets crashLog to null it runs again. Example: URI set with a
    // saved route of Setup gives VehicleList, and a null URI gives Setup.
    LaunchedEffect(prefs.vaultUriString, crashLog) {
        if (crashLog != null) return@LaunchedEffect
        // Failures while applying the vault URI are ignored; navigation still proceeds.
        runCatching { application.applyVaultUri(prefs.vaultUriString) }
        startDestination = if (prefs.vaultUriString != null) {
            // Restore the last saved route, falling back to the vehicle list.
            context.restoreSavedNavRoute()?.takeIf { it != Setup } ?: VehicleList
        } else Setup
    }

    // Runs once, starting a child coroutine that keeps collecting migration events and then
    // reading any crash log from a previous run. Setting crashLog here also restarts the effect
    // above, which then returns early.
    LaunchedEffect(Unit) {
        launch { collectMigrationEvents(application, showMigrationSuccessState) }
        val crash = CrashReporter.read(application)
        if (crash != null) {
            crashLog = crash
            // Keep the nav graph hidden while the crash dialog is showing.
            startDestination = null
        }
    }

    if (showMigrationSuccess) {
        AlertDialog(
            onDismissRequest = { showMigrationSuccess = false },
            confirmButton = { TextButton(onClick = { showMigrationSuccess = false }) { Text(stringResource(R.string.action_ok)) } },
            title = { Text(stringResource(R.string.settings_vault_changed_title)) },
            text = {
                Text(stringResource(R.string.settings_vault_changed_success))
            },
        )
    }

    // Tapping outside the dialog or pressing Dismiss clears the stored log and nulls crashLog,
    // which unblocks destination resolution; sharing leaves the dialog open.
    crashLog?.let { log ->
        AlertDialog(
            onDismissRequest = {
                CrashReporter.clear(application)
                crashLog = null
            },
            confirmButton = {
                TextButton(onClick = {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.crash_log_share_subject))
                        putExtra(Intent.EXTRA_TEXT, log)
                    }
                    val chooser = Intent.createChooser(shareIntent, context.getString(R.string.crash_log_share_chooser_title))
                    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        // A context that is not an Activity needs the FLAG_ACTIVITY_NEW_TASK added
                        // above to start an activity.
                        context.startActivity(chooser)
                    } catch (_: ActivityNotFoundException) {
                        // No share target installed — ignore
                    }
                }) { Text(stringResource(R.string.crash_dialog_share_log)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    CrashReporter.clear(application)
                    crashLog = null
                }) { Text(stringResource(R.string.action_dismiss)) }
            },
            title = { Text(stringResource(R.string.crash_dialog_title)) },
            text = {
                Text(
                    text = log,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                )
            },
        )
    }

    // Rendered only once a start destination is resolved; keyed on the vault URI
    // so a changed vault rebuilds the navigation graph.
    startDestination?.let { destination ->
        key(destination, prefs.vaultUriString) {
            AppNavGraph(destination)
        }
    }
}
