/*
 * The host's part of starting the app here: Robolectric stands in for Android. Android would
 * create MainActivity and run its looper; this does the same, prints the texts the screen shows
 * and saves target/screen.png. Run by `mvn test-compile exec:exec@start` (see README.md).
 */
package za.co.drarotec.rfshield.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubHosts
import za.co.drarotec.rfshield.MainActivity

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // The update host serves a build above the installed 26, so the banner shows.
        val dir = File("target/stubs/updates").apply { mkdirs() }
        File(dir, "aegis-latest.json").writeText("""{"code": 27, "url": "https://downloads.example/aegis-27.apk"}""")
        File(dir, "aegis-27.apk").writeBytes(ByteArray(200_000) { it.toByte() })
        System.setProperty(StubHosts.UPDATES_DIR, dir.absolutePath)
        StubHosts.start()
        val result = JUnitCore.runClasses(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // The licence check and the update check run on IO threads; wait for both to answer.
        app.waitUntil(20_000) {
            app.onAllNodesWithText("Activat", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                app.onAllNodesWithText("Dismiss").fetchSemanticsNodes().isNotEmpty()
        }
        println(app.onRoot(useUnmergedTree = true).printToString())
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
