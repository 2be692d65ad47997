package za.co.drarotec.rfshield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.drarotec.rfshield.core.AppState
import za.co.drarotec.rfshield.core.GpsRaw
import za.co.drarotec.rfshield.core.Quality
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.RadioReading
import za.co.drarotec.rfshield.core.SignalSnapshot
import za.co.drarotec.rfshield.core.ThreatLevel
import za.co.drarotec.rfshield.detection.BearingEstimator
import za.co.drarotec.rfshield.detection.JammingEngine
import za.co.drarotec.rfshield.detection.SourceLocator

class DetectionRulesTest {
    private fun snap(t: Long, vararg q: Pair<RadioId, Float?>) = SignalSnapshot(t, q.associate { (id, quality) ->
        id to RadioReading(id, id.name, available = quality != null, quality = quality ?: 0f)
    })

    /** Feeds one snapshot a second from [from]; returns the last state. */
    private fun JammingEngine.run(from: Int, to: Int, gps: GpsRaw = GpsRaw(), vararg q: Pair<RadioId, Float?>): AppState {
        var s = AppState()
        for (i in from..to) s = update(snap(i * 1000L + 1, *q), gps, null, null, 0f, 0f)
        return s
    }

    @Test fun engineWarmsUpThenReportsSafe() {
        val e = JammingEngine()
        assertEquals(ThreatLevel.CALIBRATING, e.run(0, 7, q = arrayOf(RadioId.WIFI_24 to 0.9f)).threat)
        val s = e.run(8, 8, q = arrayOf(RadioId.WIFI_24 to 0.9f))
        assertEquals(ThreatLevel.SAFE, s.threat)
        assertEquals("Environment nominal", s.message)
    }

    @Test fun degradationMustBeSustainedAndTheAlertIsHeld() {
        val e = JammingEngine()
        val healthy = arrayOf(RadioId.WIFI_24 to 0.9f, RadioId.CELL_MODERN to 0.9f)
        val weak = arrayOf(RadioId.WIFI_24 to 0.3f, RadioId.CELL_MODERN to 0.3f)
        e.run(0, 9, q = healthy)
        // Four weak ticks are fading; the fifth in a row is degradation.
        val fourth = e.run(10, 13, q = weak)
        assertFalse(fourth.snapshot!!.radios.getValue(RadioId.WIFI_24).degraded)
        val fifth = e.run(14, 14, q = weak)
        assertTrue(fifth.snapshot!!.radios.getValue(RadioId.WIFI_24).degraded)
        assertEquals(2, fifth.degradedBands)
        assertEquals(ThreatLevel.JAMMING, fifth.threat)
        // Healthy again: held at SUSPICIOUS for 12 s, then SAFE.
        assertEquals(ThreatLevel.SUSPICIOUS, e.run(15, 25, q = healthy).threat)
        assertEquals(ThreatLevel.SAFE, e.run(26, 27, q = healthy).threat)
    }

    @Test fun gpsL1SwampedWhileL5LocksIsTargetedJamming() {
        val e = JammingEngine()
        val gps = RadioId.GPS to 0.8f
        e.run(0, 2, GpsRaw(satsUsed = 8, satsVisible = 10, l1Cn0 = 40f, l1Count = 8, l5Cn0 = 35f, l5Count = 3), gps)
        val s = e.run(3, 3, GpsRaw(satsUsed = 1, satsVisible = 10, l1Count = 0, l5Cn0 = 30f, l5Count = 3), gps)
        assertEquals(ThreatLevel.JAMMING, s.threat)
        assertTrue(s.message, s.message.startsWith("JAMMER: GPS L1 swamped, L5 still alive"))
        // Without L5 the same loss is only suspicious.
        val noL5 = JammingEngine()
        noL5.run(0, 2, GpsRaw(satsUsed = 8, satsVisible = 10, l1Cn0 = 40f, l1Count = 8), gps)
        assertEquals(ThreatLevel.SUSPICIOUS, noL5.run(3, 3, GpsRaw(satsUsed = 1, satsVisible = 10), gps).threat)
    }

    @Test fun agcSpikeWithGpsDenialIsJammingAndNoRadiosIsOffline() {
        val denied = GpsRaw(satsUsed = 0, satsVisible = 2)
        val gps = RadioId.GPS to 0.1f
        assertEquals(ThreatLevel.SUSPICIOUS, JammingEngine().run(0, 5, denied, gps).threat)
        val s = JammingEngine().run(0, 5, denied.copy(agcDropDb = 9f), gps)
        assertEquals(ThreatLevel.JAMMING, s.threat)
        assertEquals("JAMMER: GPS signal collapse + noise-floor spike", s.message)
        assertTrue(s.jpi >= 80)

        val off = JammingEngine().run(0, 0, q = arrayOf(RadioId.WIFI_24 to null, RadioId.GPS to null))
        assertEquals(ThreatLevel.OFFLINE, off.threat)
    }

    @Test fun bearingFollowsTheIntensityGradientAndNeedsAnL() {
        val b = BearingEstimator()
        var r = b.update(0.0, 0.0, 0.3f)
        for ((x, y) in listOf(2.0 to 0.0, 4.0 to 0.0, 6.0 to 0.0, 6.0 to 2.0, 6.0 to 4.0)) r = b.update(x, y, (0.3 + 0.02 * x).toFloat())
        assertEquals(90f, r.bearingTrueDeg!!, 0.5f)
        assertEquals("bearing locked", r.info)

        val line = BearingEstimator()
        for (x in 0..6) r = line.update(x * 2.0, 0.0, (0.3 + 0.02 * x).toFloat())
        assertNull(r.bearingTrueDeg)
        assertEquals("change direction (walk an L) to lock", r.info)
    }

    @Test fun sourceLocatorFitsTheCircleOfBoundaryPoints() {
        val m = 1 / 111_320.0 // degrees per metre at the equator
        val loc = SourceLocator()
        loc.addBoundary(-50 * m, 0.0, 0L)
        loc.addBoundary(0.0, 50 * m, 1L)
        assertNull(loc.estimate(-50 * m, 0.0, 2L)) // two points are not a circle
        loc.addBoundary(0.0, 53 * m, 2L) // within 5 m of a stored point: skipped
        loc.addBoundary(50 * m, 0.0, 3L)
        val e = loc.estimate(0.0, -50 * m, 4L) // from the west edge
        assertNotNull(e)
        assertEquals(90f, e!!.bearingTrueDeg, 0.5f)
        assertEquals(50f, e.distanceM, 0.5f)
        assertEquals(50f, e.radiusM, 0.5f)
        assertEquals(3, e.fixes)
        assertNull(loc.estimate(null, null, 5L))
    }

    @Test fun qualityScalesAndRejectsMissingReadings() {
        assertEquals(0.5f, Quality.fromDbm(-100, -120, -80), 1e-6f)
        assertEquals(1f, Quality.fromDbm(-60, -120, -80), 1e-6f)
        for (none in listOf(Int.MIN_VALUE, 0, Int.MAX_VALUE)) assertEquals(0f, Quality.fromDbm(none, -120, -80), 0f)
        assertEquals(15, Quality.normSinrDb(150))   // tenths of a dB
        assertEquals(-25, Quality.normSinrDb(-300)) // clamped
        assertNull(Quality.fromSinrDb(Int.MAX_VALUE))
        assertEquals(0.6f, Quality.fromSinrDb(10)!!, 1e-6f)
    }
}
