/*
 * Renders each screen alone inside AegisTheme on a plain ComponentActivity, with state and
 * callbacks built by hand, and checks what the screen shows and which callbacks its controls call.
 * No service or repository is involved. The settings test is the exception: it reads
 * DetectionPrefs to see where the switches are stored.
 */
package za.co.drarotec.rfshield

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import za.co.drarotec.rfshield.core.AppState
import za.co.drarotec.rfshield.core.DetectionPrefs
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.RadioReading
import za.co.drarotec.rfshield.core.SignalSnapshot
import za.co.drarotec.rfshield.core.ThreatLevel
import za.co.drarotec.rfshield.core.Trend
import za.co.drarotec.rfshield.ui.AegisTheme
import za.co.drarotec.rfshield.ui.DashboardScreen
import za.co.drarotec.rfshield.ui.PermissionGate
import za.co.drarotec.rfshield.ui.RadarScreen
import za.co.drarotec.rfshield.ui.SettingsScreen

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun show(content: @Composable () -> Unit): Screen {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AegisTheme(content) }
        // One idle lets the first composition lay out before the test reads text.
        return Screen(activity).apply { idle() }
    }

    @Test fun dashboardShowsTheThreatAndRadiosAndCallsBack() {
        // A degraded cell band and a switched-off Wi-Fi band are keyed by id, as SignalSnapshot
        // holds them.
        val radios = listOf(
            RadioReading(RadioId.CELL_MODERN, "4G / 5G", available = true, primary = "-118 dBm", detail = "LTE", degraded = true),
            RadioReading(RadioId.WIFI_24, "Wi-Fi 2.4 GHz", primary = "off", detail = "Wi-Fi disabled", disabled = true),
        ).associateBy { it.id }
        // An intensity of 0.42 is expected to show as 42%.
        val state = AppState(SignalSnapshot(0L, radios), threat = ThreatLevel.JAMMING, intensity = 0.42f, trend = Trend.WARMER,
            degradedBands = 2, message = "BROADBAND JAMMER: 2 bands collapsed together")
        val calls = mutableListOf<String>()
        val screen = show {
            DashboardScreen(state, onMap = { calls += "map" }, onQuit = { calls += "quit" }, onSettings = { calls += "settings" },
                limitedPerms = true, onEnablePerms = { calls += "perms" })
        }
        for (t in listOf("JAMMING", "BROADBAND JAMMER: 2 bands collapsed together", "Intensity 42%  ·  WARMER",
            "4G / 5G", "-118 dBm", "DEGRADED", "Wi-Fi disabled", "OFF")) assertTrue(t, screen.has(t))
        // Clicked in this order, so the recorded list proves each button calls its own callback
        // once.
        for (b in listOf("Find the jammer", "Settings", "Quit", "Grant")) screen.click(b)
        assertEquals(listOf("map", "settings", "quit", "perms"), calls)
    }

    @Test fun radarShowsBearingAndSourceOrOnlyTheHint() {
        val located = show {
            // A confidence of 0.8 shows as 80%, and a source found from 4 fixes shows bearing,
            // distance and fix count.
            RadarScreen(AppState(threat = ThreatLevel.JAMMING, bearingDeg = 45f, bearingConfidence = 0.8f,
                bearingInfo = "bearing locked", sourceBearingDeg = 120f, sourceDistanceM = 85f, sourceFixes = 4), onBack = {})
        }
        assertTrue(located.has("Bearing 45°  ·  confidence 80%"))
        assertTrue(located.has("bearing locked"))
        assertTrue(located.has("Source 120°  ·  85 m  ·  4 fixes"))

        var back = false
        val searching = show {
            RadarScreen(AppState(threat = ThreatLevel.SUSPICIOUS, bearingInfo = "walk a few metres to lock bearing"), onBack = { back = true })
        }
        assertTrue(searching.has("walk a few metres to lock bearing"))
        // has() matches substrings case-sensitively, so the lowercase "bearing" in the hint does
        // not count; this shows no bearing line is drawn without bearingDeg.
        assertFalse(searching.has("Bearing"))
        assertFalse(searching.has("Source"))
        searching.click("‹ Back")
        assertTrue(back)
    }

    @Test fun settingsSwitchesAreKeptInDetectionPrefs() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val screen = show { SettingsScreen(onBack = {}) }
        screen.toggle(1) // GPS, then Cellular
        // Both switches start on, so one tap turns Cellular off and leaves GPS on.
        assertFalse(DetectionPrefs.enabled(ctx, DetectionPrefs.CELL))
        assertTrue(DetectionPrefs.enabled(ctx, DetectionPrefs.GPS))
        screen.toggle(1)
        assertTrue(DetectionPrefs.enabled(ctx, DetectionPrefs.CELL))
    }

    @Test fun permissionGateAsksAgainOrOpensSettings() {
        var asked = 0
        // Both gate variants call the same callback, so the count rises to 1 and then 2.
        val gate = show { PermissionGate(deniedForever = false) { asked++ } }
        gate.click("Allow location")
        assertEquals(1, asked)
        val denied = show { PermissionGate(deniedForever = true) { asked++ } }
        // When location was denied for good, the gate explains this and its button opens settings
        // instead.
        assertTrue(denied.has("Location was denied"))
        denied.click("Open settings")
        assertEquals(2, asked)
    }
}
