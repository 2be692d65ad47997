/*
 * The host's part of starting the app here: Robolectric stands in for Android. Android would
 * create MainActivity and run its looper; this does the same, prints the texts the screen shows
 * and saves target/screen.png. Run by `mvn test-compile exec:exec@start` (see README.md).
 */
package za.co.drarotec.rfshield.host

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubHosts
import za.co.drarotec.rfshield.MainActivity
import za.co.drarotec.rfshield.Screen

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
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        // The licence check and the update check run on IO threads; wait for both to answer.
        screen.waitFor("Activat", 20_000)
        screen.waitFor("Dismiss", 20_000)
        println(screen.texts().joinToString("\n"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
