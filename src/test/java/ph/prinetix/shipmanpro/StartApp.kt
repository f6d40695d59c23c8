/*
 * The start command (see README): launches MainActivity in Robolectric against the stub server,
 * prints the texts of its first screen and saves a picture of it as target/start.png. With
 * -Dstart.user and -Dstart.password a session of that crew member is saved first, so the app
 * starts on the portal. Not part of the test run.
 */
package ph.prinetix.shipmanpro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        Stub.url
        System.getProperty("start.user")?.let { Stub.saveSession(it, System.getProperty("start.password", "")) }
        val scenario = launch()
        val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        fun texts() = rule.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        rule.waitUntil(15_000) { texts().any { it == "Send code" || it.startsWith("Hello, ") } }
        println("First screen:\n" + texts().joinToString("\n") { "  $it" })
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Picture: target/start.png")
    }
}
