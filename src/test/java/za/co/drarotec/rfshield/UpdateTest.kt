/*
 * Checks the in-app update against downloads.example, which StubHosts serves from a temporary
 * folder per test. The folder holds a manifest naming version 27 and, when a test writes it, the
 * APK. Screen tests launch MainActivity, wait for the update banner and follow it to an installer
 * intent; checkAndDownloadRules calls AppUpdate.check and download directly. Tests that never
 * write the APK get a 404 for it.
 */
package za.co.drarotec.rfshield

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubHosts

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A new folder for each test, since JUnit builds a fresh instance per test.
     */
    private val served: File = Files.createTempDirectory("updates").toFile()
    /**
     * The bytes repeat 0 to 250, so a dropped or misplaced byte changes the content and fails
     * contentEquals.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    @Before fun setUp() {
        // The server reads this property on every request, so it serves this test's folder even
        // though it started in an earlier test.
        System.setProperty(StubHosts.UPDATES_DIR, served.path)
        StubHosts.start()
        // The app counts version 27 as newer when its own code is lower.
        File(served, "aegis-latest.json").writeText("""{"code": 27, "url": "https://downloads.example/aegis-27.apk"}""")
        // Each test's app has a cache folder of its own; FileProvider would keep the first one's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun withApk() = File(served, "aegis-27.apk").writeBytes(apk)

    /** Runs the looper until the app hands something to another activity. */
    private fun Screen.nextStarted(): Intent {
        val end = System.currentTimeMillis() + 15_000
        // Peeks without taking the intent, so the loop ends as soon as one is started, or after 15
        // seconds of wall-clock time.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) { idle(32); Thread.sleep(5) }
        return shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing started; the screen shows ${texts()}")
    }

    @Test fun updateDownloadsAndHandsTheApkToTheInstaller() {
        withApk()
        val screen = launchMain()
        screen.waitFor("A new version of Aegis is available")
        screen.click("Update")
        val intent = screen.nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is passed as a content URI from the app's FileProvider with the package-archive
        // MIME type.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("za.co.drarotec.rfshield.updates", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(screen.has("Downloading Aegis update - 100%"))
        // The download lands at this path in the cache, byte for byte the same as the served file.
        assertTrue(apk.contentEquals(File(app.cacheDir, "updates/aegis-update.apk").readBytes()))
    }

    @Test fun failedDownloadOffersRetryWhichThenSucceeds() {
        val screen = launchMain()
        screen.waitFor("A new version of Aegis is available")
        screen.click("Update")
        // No APK exists yet, so the server answers 404.
        screen.waitFor("Download failed - tap to retry")
        withApk()
        screen.click("Retry")
        assertEquals(Intent.ACTION_VIEW, screen.nextStarted().action)
    }

    @Test fun rotatingDuringADownloadLeavesUpdateTappable() {
        withApk()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen(main.get()).apply { waitFor("A new version of Aegis is available"); click("Update") }
        // The rotation ends the running download with the old screen.
        val screen = Screen(main.recreate().get())
        screen.waitFor("A new version of Aegis is available")
        // The recreated screen shows no progress from the old screen's download.
        assertFalse(screen.has("Downloading"))
        screen.click("Update")
        screen.waitFor("Downloading Aegis update - 100%")
    }

    @Test fun dismissHidesTheBanner() {
        val screen = launchMain()
        screen.waitFor("A new version of Aegis is available")
        screen.click("Dismiss")
        assertFalse(screen.has("A new version of Aegis is available"))
    }

    @Test fun checkAndDownloadRules() {
        // 27 is newer than 26 and not newer than itself.
        assertTrue(AppUpdate.check(26).available)
        assertFalse(AppUpdate.check(27).available)
        File(served, "aegis-latest.json").writeText("{not json")
        // A broken manifest and a missing one (a 404) both mean no update.
        assertFalse(AppUpdate.check(26).available)
        File(served, "aegis-latest.json").delete()
        assertFalse(AppUpdate.check(26).available)

        withApk()
        // Plain HTTP is refused, and so is any host other than the update host, even though the
        // file exists.
        assertNull(AppUpdate.download(app, "http://downloads.example/aegis-27.apk") {})
        assertNull(AppUpdate.download(app, "https://licence.example/aegis-27.apk") {})
        val progress = mutableListOf<Int>()
        assertTrue(apk.contentEquals(AppUpdate.download(app, "https://downloads.example/aegis-27.apk") { progress += it }!!.readBytes()))
        assertEquals(100, progress.last())
        // Progress ends at 100 and never goes down.
        assertEquals(progress.sorted(), progress)
    }
}
