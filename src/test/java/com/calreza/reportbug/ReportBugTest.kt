/*
 * Robolectric tests for the report-bug screen reached from Settings. RecordingSentry stands in for
 * the app's SentryWrapper through ReportBugTestApp: it logs every send with an uptime timestamp
 * and can be made to throw, which drives the retry and email fallback paths; the tests reach it by
 * casting the app. Helpers open the screen, fill its fields and wait for sends while moving the
 * paused main looper's clock forward, so that delayed retries actually run. One test switches back
 * to the real CalrezaApplication and points the real SDK at a loopback HTTP server to check what
 * it posts.
 */
package com.calreza.reportbug

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.calreza.BuildConfig
import com.calreza.CalrezaApplication
import com.calreza.MainActivity
import com.calreza.R
import com.calreza.VaultRule
import com.calreza.app
import com.calreza.text
import com.calreza.ui.TestTags
import com.calreza.util.SentryWrapper
import com.calreza.waitForTag
import com.calreza.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.sun.net.httpserver.HttpServer
import io.sentry.Sentry
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/** Stands in for the Sentry wrapper: records each send and, when [fail] is set, throws. */
class RecordingSentry : SentryWrapper {
    /**
     * sdkStarted is true when the send came through lazyInitAndSendFeedback and false through
     * captureFeedback. at is an uptime timestamp in ms, used to measure retry gaps.
     */
    data class Send(val sdkStarted: Boolean, val message: String, val userEmail: String?, val tags: Map<String, String>, val at: Long)

    /**
     * A thread-safe list and a volatile flag, because sends can come from background work while
     * the test thread reads them or sets fail.
     */
    val sends = CopyOnWriteArrayList<Send>()
    @Volatile var fail = false
    /**
     * Reporting is declared off. The first test expects a send under this setting to go through
     * lazyInitAndSendFeedback.
     */
    override val isEnabled = false
    override fun addBreadcrumb(message: String) = Unit
    override fun captureFeedback(message: String, userEmail: String?, extraTags: Map<String, String>) =
        record(Send(false, message, userEmail, extraTags, SystemClock.uptimeMillis()))
    override fun lazyInitAndSendFeedback(context: Context, message: String, userEmail: String?, extraTags: Map<String, String>) =
        record(Send(true, message, userEmail, extraTags, SystemClock.uptimeMillis()))

    /**
     * The send is logged before it throws, so failed attempts still count toward awaitSends.
     */
    private fun record(send: Send) {
        sends += send
        if (fail) throw IllegalStateException("Sentry unreachable")
    }
}

/** The app with its Sentry wrapper replaced by [RecordingSentry]. */
class ReportBugTestApp : CalrezaApplication() {
    /**
     * The app holds a single instance, so the test reads the same object the app sends through.
     */
    val sentry = RecordingSentry()
    override val sentryWrapper: SentryWrapper get() = sentry
}

/** Job 14: report a bug, opened from Settings, sent through the Sentry wrapper. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReportBugTestApp::class)
class ReportBugTest {
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * There is no SeedRule, so the vault exists but holds no vehicles.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(compose)

    /**
     * The cast holds only under ReportBugTestApp, so the test that runs the real application must
     * not use it.
     */
    private val sentry get() = (app as ReportBugTestApp).sentry
    private val submit get() = compose.onNodeWithTag(TestTags.REPORT_BUG_SUBMIT_BUTTON)

    private fun openReportBug() {
        compose.waitForTag(TestTags.SETTINGS_BUTTON)
        compose.onNodeWithTag(TestTags.SETTINGS_BUTTON).performClick()
        compose.onNodeWithText(text(R.string.settings_report_bug)).performScrollTo().performClick()
        compose.waitForTag(TestTags.REPORT_BUG_SUBMIT_BUTTON)
    }

    /**
     * performTextReplacement replaces the field's whole text, so fill with the default "" clears
     * the email field.
     */
    private fun type(tag: String, value: String) = compose.onNodeWithTag(tag).performTextReplacement(value)

    private fun fill(summary: String, description: String, email: String = "") {
        type(TestTags.REPORT_BUG_SUMMARY_FIELD, summary)
        type(TestTags.REPORT_BUG_DESCRIPTION_FIELD, description)
        type(TestTags.REPORT_BUG_EMAIL_FIELD, email)
    }

    /** Lets background work and main-looper delays (the retries' second) run until [done]. */
    private fun awaitWithClock(done: () -> Boolean) = compose.waitUntil(15_000) {
        // Each poll moves the paused main looper forward by 50 ms. Without this, a one-second
        // retry delay would never elapse, and 15 s of polling is the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    /**
     * The check uses >= so that a send beyond the expected count still ends the wait.
     */
    private fun awaitSends(sends: Int) = awaitWithClock { sentry.sends.size >= sends }

    @Test
    fun submitSendsTheReportThroughSentryAndReturnsToSettings() {
        openReportBug()
        // Crash reporting is off (VaultRule declined it): the disclosure says this report still goes out.
        compose.onNodeWithTag(TestTags.REPORT_BUG_DISCLOSURE).assertExists()
        compose.onNodeWithTag(TestTags.REPORT_BUG_TYPE_SUGGESTION).performClick()
        // The email is given with spaces around it, and they are expected to be trimmed before
        // sending.
        fill("Cost field rounds", "Typing 12.345 saves 12.34", " me@example.com ")
        submit.performClick()

        awaitSends(1)
        compose.waitForText(text(R.string.settings_title))
        compose.onNodeWithTag(TestTags.REPORT_BUG_SUBMIT_BUTTON).assertDoesNotExist()
        val send = sentry.sends.single()
        assertTrue("SDK started just for this send", send.sdkStarted)
        // The message is the summary, a blank line, then the description.
        assertEquals("Cost field rounds\n\nTyping 12.345 saves 12.34", send.message)
        assertEquals("me@example.com", send.userEmail)
        // The tags must match exactly: the chosen type in lower case, device details from Build
        // and BuildConfig, the default locale, and "true" for the vault that VaultRule configured.
        assertEquals(
            mapOf(
                "type" to "suggestion",
                "app_version" to BuildConfig.VERSION_NAME,
                "android_version" to Build.VERSION.RELEASE,
                "locale" to java.util.Locale.getDefault().toString(),
                "device_model" to Build.MODEL,
                "vault_configured" to "true",
            ),
            send.tags,
        )

        // The next report starts from an empty form.
        compose.onNodeWithText(text(R.string.settings_report_bug)).performScrollTo().performClick()
        compose.waitForTag(TestTags.REPORT_BUG_SUBMIT_BUTTON)
        // Reopening the screen shows an empty summary and a disabled Submit.
        compose.onNodeWithTag(TestTags.REPORT_BUG_SUMMARY_FIELD).assert(!hasText("Cost field rounds"))
        submit.assertIsNotEnabled()
    }

    @Test
    fun submitNeedsSummaryAndDescriptionAndAnEmptyOrValidEmail() {
        openReportBug()
        submit.assertIsNotEnabled()
        // Both summary and description are required, and a summary of only spaces counts as empty.
        fill("Crash on save", "")
        submit.assertIsNotEnabled()
        fill("   ", "It crashes")
        submit.assertIsNotEnabled()
        fill("Crash on save", "It crashes")
        submit.assertIsEnabled()

        val invalid = text(R.string.report_bug_contact_email_invalid)
        // Each of these addresses disables Submit and shows the invalid-email message: one has no
        // local part and no @, one has a domain without a dot, one has a doubled @.
        for (email in listOf("not-an-email", "me@example", "me@@example.com")) {
            type(TestTags.REPORT_BUG_EMAIL_FIELD, email)
            submit.assertIsNotEnabled()
            compose.onNodeWithText(invalid).assertExists()
        }
        // A valid address enables Submit again and removes the message.
        type(TestTags.REPORT_BUG_EMAIL_FIELD, "me@example.com")
        submit.assertIsEnabled()
        compose.onNodeWithText(invalid).assertDoesNotExist()

        // The summary stops at 120 characters.
        type(TestTags.REPORT_BUG_SUMMARY_FIELD, "x".repeat(130))
        // 130 characters are typed, and the counter shows the field was cut to 120.
        compose.onNodeWithText("120/120").assertExists()
    }

    @Test
    fun deviceInfoDialogListsTheFieldsAndItsSwitchLeavesThemOut() {
        openReportBug()
        compose.onNodeWithTag(TestTags.REPORT_BUG_DEVICE_INFO_CARD).performClick()
        compose.onNodeWithTag(TestTags.REPORT_BUG_DEVICE_INFO_DIALOG).assertExists()
        for (label in listOf(
            R.string.report_bug_app_version, R.string.report_bug_android_version, R.string.report_bug_locale,
            R.string.report_bug_device_model, R.string.report_bug_vault_configured,
        )) compose.onNodeWithText(text(label)).assertExists()
        compose.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()
        compose.onNodeWithText(Build.MODEL).assertExists()

        val toggle = compose.onNodeWithTag(TestTags.REPORT_BUG_DEVICE_INFO_TOGGLE)
        // Device info is included by default, and one click turns it off.
        toggle.assertIsOn().performClick()
        toggle.assertIsOff()
        compose.onNodeWithText(text(R.string.action_ok)).performClick()
        compose.onNodeWithTag(TestTags.REPORT_BUG_DEVICE_INFO_DIALOG).assertDoesNotExist()

        fill("Crash on save", "It crashes")
        submit.performClick()
        awaitSends(1)
        compose.waitForText(text(R.string.settings_title))
        // With device info off, only the type tag is sent. It is "bug" because no type was picked
        // on this form.
        assertEquals(mapOf("type" to "bug"), sentry.sends.single().tags)
    }

    @Test
    fun everyTryFailingRetriesTwiceASecondApartThenFallsBackToEmail() {
        // The flag is set before anything is sent, so every attempt throws.
        sentry.fail = true
        openReportBug()
        fill("Crash on save", "It crashes when I save", "me@example.com")
        submit.performClick()

        // While sending, the fields are locked and a progress indicator replaces Submit.
        compose.onNodeWithTag(TestTags.REPORT_BUG_LOADING).assertExists()
        compose.onNodeWithTag(TestTags.REPORT_BUG_SUMMARY_FIELD).assertIsNotEnabled()

        // Three sends are expected: the first try and two retries.
        awaitSends(3)
        compose.waitForText(text(R.string.report_bug_error_failed))
        val times = sentry.sends.map { it.at }
        assertEquals(3, times.size)
        // Each gap between consecutive attempts must be at least 1000 ms and under 2000 ms.
        for (gap in times.zipWithNext { a, b -> b - a }) assertTrue("retry gap $gap ms", gap in 1_000 until 2_000)

        // After the last failure, the app is expected to start an email intent, which is taken
        // from the shadow activity.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val mail = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The intent is a mailto to the support address. Its subject is "[Calreza] Bug: " followed
        // by the summary.
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(text(R.string.report_bug_support_email), mail.data!!.schemeSpecificPart)
        assertEquals("[Calreza] Bug: Crash on save", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body must carry the description, the contact email and the device details, as the
        // report would have.
        for (part in listOf("It crashes when I save", "me@example.com", Build.MODEL, BuildConfig.VERSION_NAME)) {
            assertTrue("body has $part: $body", part in body)
        }
        // The form stays open with Submit available, so the user can try again.
        compose.onNodeWithTag(TestTags.REPORT_BUG_SUBMIT_BUTTON).assertExists()

        // With no mail app installed, the app says so instead.
        shadowOf(app).checkActivities(true)
        submit.performClick()
        // The second submit makes three more failed attempts, six in total, before the no-app
        // message is shown.
        awaitSends(6)
        compose.waitForText(text(R.string.email_no_app_found))
    }

    /** The real Sentry SDK (started for the send, crash reporting being off) posts to a loopback server. */
    @Test
    @Config(application = CalrezaApplication::class)
    fun theRealSentrySdkSendsTheReportWithItsTags() {
        Sentry.close() // an SDK an earlier test started in this JVM (Setup's consent) would take the send
        val received = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val raw = exchange.requestBody.readBytes()
            // The first two bytes 0x1f 0x8b are the gzip header, so a compressed body is inflated
            // before it is stored.
            val gzip = raw.size > 1 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()
            received += String(if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw)
            // A status of 200 with length -1 answers with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // setProperty returns the earlier value, which the finally block restores, or the property
        // is cleared if there was none. The DSN sends the SDK's posts to the local server's port.
        val configuredDsn = System.setProperty(CalrezaApplication.SENTRY_DSN_PROPERTY, "http://key@127.0.0.1:${server.address.port}/1")
        try {
            openReportBug()
            fill("Crash on save", "It crashes when I save", "me@example.com")
            submit.performClick()
            // The test first waits for a post containing "user_report", then for the return to
            // Settings. Both waits move the looper clock forward.
            awaitWithClock { received.any { "user_report" in it } }
            awaitWithClock { compose.onAllNodes(hasText(text(R.string.settings_title))).fetchSemanticsNodes().isNotEmpty() }
            val all = received.joinToString("\n")
            // The tags are checked as JSON key and value pairs inside the posted text.
            for (part in listOf("Crash on save", "It crashes when I save", "me@example.com",
                "\"device_model\":\"${Build.MODEL}\"", "\"app_version\":\"${BuildConfig.VERSION_NAME}\"")) {
                assertTrue("sent $part: $all", part in all)
            }
        } finally {
            if (configuredDsn == null) System.clearProperty(CalrezaApplication.SENTRY_DSN_PROPERTY)
            else System.setProperty(CalrezaApplication.SENTRY_DSN_PROPERTY, configuredDsn)
            server.stop(0)
        }
    }
}
