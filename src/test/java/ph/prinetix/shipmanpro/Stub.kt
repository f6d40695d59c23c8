/*
 * Test support: starts the stub API server of stubs/ once for the test run, points the Api at it,
 * and gives the tests its state, its reset and a signed-in session.
 */
package ph.prinetix.shipmanpro

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ph.prinetix.shipmanpro.data.TokenResponse

object Stub {
    val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().removePrefix("listening on ").also {
            System.setProperty("shipman.api", it)
        }
    }

    fun http(method: String, path: String, body: String? = null): String {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).use { String(it.readBytes()) }
    }

    /** Back to the seed; [over] replaces top-level keys of the state (config, fail ...). */
    fun reset(over: String = "{}") = http("POST", "/stub/reset", over)

    fun state(): JsonObject = Json.parseToJsonElement(http("GET", "/stub/state")).jsonObject

    /** A session of [username] saved as the app saves it, then the app started again on it. */
    fun saveSession(username: String, password: String) {
        val reply = http(
            "POST", "/api/v1/auth/seafarer/sign-in",
            """{"username":"$username","password":"$password","consent":true,"consentVersion":"3","device":"test"}""",
        )
        val app = ApplicationProvider.getApplicationContext<Context>() as App
        app.container.api.save(Json.decodeFromString(TokenResponse.serializer(), reply))
        app.onCreate()
    }
}

/** Launches the app as its launcher does. */
fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/** Types into the text field labelled [label]. */
fun ComposeTestRule.type(label: String, text: String) =
    onNode(hasText(label) and hasSetTextAction()).shown().performTextReplacement(text)

/** Taps the button, chip or row showing [text]. */
fun ComposeTestRule.tap(text: String) {
    val button = hasText(text) and hasClickAction()
    waitUntil(15_000) {
        reveal(text)
        onAllNodes(button).fetchSemanticsNodes().isNotEmpty()
    }
    onNode(button).shown().performClick()
}

/** Scrolls a lazy list, where there is one, until the node showing [text] is composed. */
fun ComposeTestRule.reveal(text: String) {
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
}

/** Scrolled into view where it sits in a scrolling list or column. */
private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

fun ComposeTestRule.onAllNodesGone(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
