package com.calreza

import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import java.io.File
import java.nio.file.Files

/** The application Robolectric created for the running test. */
val app: CalrezaApplication get() = ApplicationProvider.getApplicationContext()

fun text(@StringRes id: Int, vararg args: Any): String = app.getString(id, *args)

/**
 * A file:// vault in a temporary folder, chosen (and crash-reporting consent answered) before
 * MainActivity starts, the way a finished Setup leaves the app. [configure] false leaves a fresh install.
 */
class VaultRule(private val configure: Boolean = true) : ExternalResource() {
    lateinit var dir: File

    override fun before() {
        dir = Files.createTempDirectory("vault").toFile()
        if (configure) runBlocking {
            app.preferences.setVaultUri(Uri.fromFile(dir).toString())
            app.preferences.recordConsentDecision(false)
        }
    }

    override fun after() {
        dir.deleteRecursively()
    }
}

/** Waits until a node with [text] exists, for screens that load from the vault in the background. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    try {
        waitUntil(5_000) {
            onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen shows ${shownTexts()}", e)
    }
}

/** The texts on screen, for failure messages. */
fun ComposeTestRule.shownTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Waits until a node with [tag] exists. */
fun ComposeTestRule.waitForTag(tag: String) {
    waitUntil(5_000) {
        onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }
}
