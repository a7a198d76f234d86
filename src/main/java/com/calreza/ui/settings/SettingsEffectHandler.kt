/*
 * Turns each settings effect into a UI action: pushing a destination onto the back stack, showing
 * a snackbar, opening the vault folder in a file manager, starting an email, or calling the
 * upgrade launcher. It acts as the collector of the view model's effect flow, so a branch that
 * suspends, such as showing a snackbar, delays the handling of any later effect.
 */
package com.calreza.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

import com.calreza.R
import com.calreza.ui.navigation.Categories
import com.calreza.ui.navigation.ReportBug
import com.calreza.ui.util.EmailLaunchRequest
import com.calreza.ui.util.launchEmail

import kotlinx.coroutines.flow.FlowCollector

class SettingsEffectHandler(
    private val backStack: NavBackStack<NavKey>,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val fileManagerError: String,
    private val upgradeLauncher: () -> Unit,
) : FlowCollector<SettingsEffect> {
    override suspend fun emit(effect: SettingsEffect) {
        when (effect) {
            SettingsEffect.NavigateToCategories -> backStack.add(Categories)
            SettingsEffect.NavigateToReportBug -> backStack.add(ReportBug)
            is SettingsEffect.ShowSnackbar -> snackbarHostState.showSnackbar(effect.message)

            is SettingsEffect.LaunchFileManager -> {
                try {
                    val vaultUri = Uri.parse(effect.vaultUriString)
                    // The tree root's document ID turns the stored tree URI into a URI for the
                    // folder itself, which a viewer app can open.
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(
                        vaultUri,
                        DocumentsContract.getTreeDocumentId(vaultUri),
                    )
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            // This is the DocumentsContract directory MIME type, so the intent
                            // resolves only to apps that can browse a folder.
                            setDataAndType(docUri, "vnd.android.document/directory")
                            // Lets the receiving app read the document URI that this app was
                            // granted.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        },
                    )
                } catch (e: ActivityNotFoundException) {
                    // Shown when no installed app handles the view intent.
                    snackbarHostState.showSnackbar(fileManagerError)
                }
            }

            is SettingsEffect.LaunchContactEmail -> launchEmail(
                context,
                snackbarHostState,
                R.string.email_no_app_found,
                EmailLaunchRequest(
                    effect.recipient,
                    effect.subject,
                ),
            )
            SettingsEffect.LaunchPurchaseFlow -> upgradeLauncher()
        }
    }
}
