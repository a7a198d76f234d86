/*
 * Fakes a crashed earlier run, then checks that the next start offers its log. The rule chain sets
 * the vault up first, then the crash, and only then launches MainActivity, so the crash file
 * already exists when the activity starts. The test follows the offered dialog through sharing and
 * dismissal.
 */
package com.calreza

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calreza.util.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Crash log: a crash in one run is offered for sharing at the next start. */
@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val chained = mutableListOf<Throwable>()

    /** An earlier run that died of an uncaught exception on a background thread. */
    private val crashedRun = object : ExternalResource() {
        // Read when the rule object is built, before before() swaps handlers, so after() puts back
        // the process-wide handler that other tests run with.
        private val original = Thread.getDefaultUncaughtExceptionHandler()

        override fun before() {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
            CrashReporter.install(app)
            // join() waits until the thread has died, which is after CrashReporter has written the
            // file and passed the exception on.
            Thread { throw IllegalStateException("boom in worker") }.apply { start(); join() }
        }

        override fun after() = Thread.setDefaultUncaughtExceptionHandler(original)
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(crashedRun).around(compose)

    @Test
    fun crashLogIsOfferedAtNextStartAndDismissClearsIt() {
        // Exactly one throwable reached the recording handler, which shows that CrashReporter
        // chained to it.
        assertEquals("boom in worker", chained.single().message)
        compose.waitForText(text(R.string.crash_dialog_title))
        compose.onNodeWithText("boom in worker", substring = true).assertExists()

        compose.onNodeWithText(text(R.string.crash_dialog_share_log)).performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom in worker"))

        compose.onNodeWithText(text(R.string.action_dismiss)).performClick()
        compose.waitForText(text(R.string.vehicle_empty))
        // Dismissing deletes the stored log, so read() finds none.
        assertNull(CrashReporter.read(app))
    }
}
