/*
 * Base class for Robolectric UI tests that drive NativeHomeActivity against StandinServer. Before
 * each test, startServer brings the server up on the port the app is configured for and records a
 * recent update check. launch then starts the activity and stores its scenario, which closeApp and
 * the helpers use. The remaining helpers poll the Compose tree for text, click, type, and pull
 * intents from the activity's started-activity queue to answer the camera or inspect navigation.
 */
package com.alsalio.teknisi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandinServer

/** Starts the stand-in server where mobile.config.json points and the app as Android would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is empty because ActivityScenario starts the activity. The rule is used only to
     * find nodes and to wait.
     */
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * This is null until launch runs. Helpers that use scenario!! throw if they are called before
     * it.
     */
    protected var scenario: ActivityScenario<NativeHomeActivity>? = null

    @Before fun startServer() {
        StandinServer.start(serverPort)
        StandinServer.reset()
        // The start's automatic update check waits 6 h after the last one; only the update tests check.
        context.getSharedPreferences("alsalio_app_update", Context.MODE_PRIVATE).edit()
            .putLong("last_checked_at", System.currentTimeMillis()).commit()
    }

    @After fun closeApp() {
        scenario?.close()
    }

    /**
     * configure edits the Intent before it is sent. For example, a deep-link test adds a
     * "native_tab" extra here.
     */
    protected fun launch(configure: Intent.() -> Unit = {}): ActivityScenario<NativeHomeActivity> =
        ActivityScenario.launch<NativeHomeActivity>(Intent(context, NativeHomeActivity::class.java).apply(configure))
            .also { scenario = it }

    /**
     * waitUntil polls until some node's text contains the text, or equals it when substring is
     * false. It throws on timeout, which fails the test.
     */
    protected fun waitForText(text: String, substring: Boolean = true, timeoutMillis: Long = 15_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    protected fun click(text: String) {
        waitForText(text, substring = false)
        // hasText here uses exact matching, the same as the wait above. When several nodes share
        // the text, the first one found is clicked.
        val node = compose.onAllNodes(hasText(text)).onFirst()
        runCatching { node.performScrollTo() } // the bottom bar does not scroll
        node.performClick()
    }

    /** Clicks [text]'s button once it is enabled (the screens' buttons wait while a request runs). */
    protected fun press(text: String) {
        // The wait requires a node that both matches exactly and is enabled. After that, click
        // repeats the wait and clicks the first exact match.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click(text)
    }

    protected fun type(label: String, value: String) {
        val field = compose.onNodeWithText(label)
        // Scrolling brings fields below the fold into place for input. Fields without a scrollable
        // parent just skip it, as in click.
        runCatching { field.performScrollTo() }
        field.performTextInput(value)
    }

    /** Waits for the next activity the app starts that [matches]; those started before it are passed over. */
    protected fun nextStarted(timeoutMillis: Long = 15_000, matches: (Intent) -> Boolean): Intent {
        // found is written inside the onActivity lambda and read by the waitUntil condition on
        // each poll.
        var found: Intent? = null
        compose.waitUntil(timeoutMillis) {
            // nextStartedActivity removes one intent from the queue each call. The sequence drains
            // until it finds a match, so earlier non-matching intents are consumed. For example,
            // with a queue of [permission request, web page], the first is dropped and the second
            // is returned. Intents after the match stay queued.
            scenario!!.onActivity { activity ->
                generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(matches)?.let { found = it }
            }
            found != null
        }
        // waitUntil returns only after found is set and throws otherwise, so this line always sees
        // a value.
        return found!!
    }

    /** Answers the camera intent that the app started with [photo], as the camera app would. */
    protected fun answerCamera(photo: Bitmap, timeoutMillis: Long = 15_000) {
        // The result is delivered as RESULT_OK with the bitmap under the "data" extra, the key a
        // camera thumbnail result uses.
        val request = nextStarted(timeoutMillis) { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        scenario!!.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("data", photo)) }
    }

    /** What Android does when the default network comes back: every registered callback hears it. */
    protected fun networkReturns() {
        // Only callbacks registered at this moment are called, and each one gets a new network
        // with id 1.
        val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1))
        }
    }

    protected fun signIn(email: String = StandinServer.TECHNICIAN, password: String = StandinServer.PASSWORD) {
        // A test may launch first with its own extras and then sign in. In that case the existing
        // scenario is reused.
        if (scenario == null) launch()
        waitForText("Masuk", substring = false)
        type("Email", email)
        type("Password", password)
        press("Masuk")
    }

    /** Signs in and waits for the home tab. */
    protected fun signedIn(email: String = StandinServer.TECHNICIAN) {
        // This uses the default password and waits for the login confirmation text.
        signIn(email)
        waitForText("Login berhasil.")
    }

    companion object {
        val serverPort: Int by lazy {
            val url = JSONObject(File("src/main/assets/mobile.config.json").readText()).getJSONObject("server").getString("url")
            java.net.URL(url).port
        }
    }
}
