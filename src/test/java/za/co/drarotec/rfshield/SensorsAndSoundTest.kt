/*
 * Makes two separate checks. The first feeds DeadReckoner rotation-vector and accelerometer events
 * through a shadow SensorManager and checks its heading and the one step it counts. The second
 * runs SoundEngine on a TestScope, so its timing follows virtual time, and counts tones from
 * ShadowToneGenerator's shared played-tone list.
 */
package za.co.drarotec.rfshield

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.ToneGenerator
import androidx.test.core.app.ApplicationProvider
import kotlin.math.atan2
import kotlin.math.hypot
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator
import za.co.drarotec.rfshield.core.ThreatLevel
import za.co.drarotec.rfshield.detection.DeadReckoner
import za.co.drarotec.rfshield.service.SoundEngine

@RunWith(RobolectricTestRunner::class)
class SensorsAndSoundTest {
    @Test fun aStepMovesOneStrideAlongTheHeading() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val sm = shadowOf(ctx.getSystemService(SensorManager::class.java))
        val rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Both sensors are added before start() so the reckoner finds them when it registers.
        sm.addSensor(rot); sm.addSensor(acc)
        val reckoner = DeadReckoner(ctx).apply { start() }
        // Phone flat, turned to face east (a rotation of -90° about the vertical axis).
        repeat(40) { sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rot, floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).build()) }
        // East is 90° of heading, within 1°.
        assertEquals(90f, reckoner.getHeadingTrueDeg(), 1f)
        // At rest, then one stride's acceleration peak.
        for (g in listOf(9.81f, 9.81f, 9.81f, 14f, 14f, 9.81f, 9.81f)) {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, floatArrayOf(0f, 0f, g)).build())
        }
        assertEquals(1, reckoner.steps)
        val stride = hypot(reckoner.eastM, reckoner.northM)
        // The step must move between 0.45 and 0.85 m, and atan2 of east over north at 90° means
        // the move was due east.
        assertTrue("stride $stride", stride in 0.45..0.85)
        assertEquals(90.0, Math.toDegrees(atan2(reckoner.eastM, reckoner.northM)), 1.0)
        reckoner.stop()
    }

    @Test fun burstSoundsOnANewJamOnly() {
        val scope = TestScope()
        val sound = SoundEngine().apply { start(scope) }
        fun bursts() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_CDMA_HIGH_L }
        sound.update(ThreatLevel.SAFE, 0f)
        scope.advanceTimeBy(2_000)
        assertEquals(0, bursts())
        sound.update(ThreatLevel.JAMMING, 0.5f)
        scope.advanceTimeBy(2_000)
        // Entering JAMMING plays a burst of three high tones within two virtual seconds, alongside
        // the PROP_BEEP2 tone.
        assertEquals(3, bursts())
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == android.media.ToneGenerator.TONE_PROP_BEEP2 })
        sound.update(ThreatLevel.JAMMING, 0.6f)
        scope.advanceTimeBy(2_000)
        // Staying at JAMMING, even at a higher intensity, adds no burst.
        assertEquals(3, bursts())
        sound.update(ThreatLevel.SUSPICIOUS, 0.6f)
        // Leaving JAMMING and coming back counts as a new jam, so a second burst brings the total
        // to 6.
        sound.update(ThreatLevel.JAMMING, 0.6f)
        scope.advanceTimeBy(2_000)
        assertEquals(6, bursts())
        sound.stop()
    }
}
