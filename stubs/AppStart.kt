// The start: the host's part of launching the app (Android is Robolectric here). Starts the
// stand-in server, launches NativeHomeActivity as the launcher would, prints the texts of its first
// screen and, where Robolectric's native graphics exist, saves target/start/first-screen.png.
// Run with: mvn -B test -Dstart
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.alsalio.teknisi.NativeHomeActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StandinServer.start()
        val scenario = ActivityScenario.launch(NativeHomeActivity::class.java)
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        compose.waitUntil(20_000) {
            compose.onAllNodes(texts).fetchSemanticsNodes().any { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Silakan login") }
            }
        }
        compose.waitForIdle()
        println("== First screen of Alsalio Teknisi (stand-in server on http://127.0.0.1:${StandinServer.PORT})")
        compose.onAllNodes(texts).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/start/first-screen.png").apply { parentFile?.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Picture: ${file.absolutePath}")
            }
        } else {
            println("== No picture: Robolectric's native graphics are not available on this machine")
        }
        scenario.close()
        StandinServer.stop()
    }
}
