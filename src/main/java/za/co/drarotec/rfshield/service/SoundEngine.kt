package za.co.drarotec.rfshield.service

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import za.co.drarotec.rfshield.core.ThreatLevel

/**
 * Lightweight audio cues:
 *  • a sharp 3-burst alert when a jammer first appears, and
 *  • a heartbeat whose rate rises with intensity while the threat is
 *    suspicious or jamming (faster = more intense). Silent when idle.
 *
 * Uses ToneGenerator tones so it needs no audio assets.
 */
class SoundEngine {

    @Volatile private var job: Job? = null
    @Volatile private var tone: ToneGenerator? = null

    @Volatile private var intensity = 0f
    @Volatile private var threat = ThreatLevel.CALIBRATING
    @Volatile private var alertPending = false
    private var lastThreat = ThreatLevel.CALIBRATING

    /**
     * Calling again while a job exists does nothing; only stop() clears the job so a later start()
     * can launch a new loop.
     */
    fun start(scope: CoroutineScope) {
        if (job != null) return
        job = scope.launch {
            // If the generator cannot be created, the loop still runs its delays and timing, just
            // without sound.
            val generator = runCatching {
                ToneGenerator(AudioManager.STREAM_ALARM, 95)
            }.getOrNull()
            tone = generator
            try {
                while (isActive) {
                    // Read the volatile fields once per pass so the tone choice and delay agree
                    // even if update() runs meanwhile.
                    val i = intensity
                    val t = threat
                    if (alertPending) {
                        // Cleared before playing, so a new jammer onset during the burst queues
                        // another burst.
                        alertPending = false
                        // Each burst plays two tone ids back to back
                        repeat(3) {
                            generator?.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 130)
                            delay(150)
                            generator?.startTone(ToneGenerator.TONE_CDMA_LOW_L, 130)
                            delay(150)
                        }
                    }
                    if (i > 0.06f && (t == ThreatLevel.JAMMING || t == ThreatLevel.SUSPICIOUS)) {
                        val id = if (t == ThreatLevel.JAMMING)
                            ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_BEEP
                        generator?.startTone(id, 60)
                        // Beep gap shrinks with intensity: 0.1 gives 565 ms, 0.5 gives 345 ms, and
                        // 1.0 or above is held at 70 ms.
                        delay((620 - 550 * i).toLong().coerceAtLeast(70))
                    } else {
                        delay(180)
                    }
                }
            } finally {
                // Runs on cancel from stop(), freeing the native tone resources.
                runCatching { generator?.release() }; tone = null
            }
        }
    }

    fun update(t: ThreatLevel, i: Float) {
        this.intensity = i
        // Trigger the audio alert on the FIRST detection of an active jammer
        // (also covers the common case of active jamming starting at launch).
        if (t == ThreatLevel.JAMMING && lastThreat != ThreatLevel.JAMMING) {
            alertPending = true
        }
        lastThreat = t
        threat = t
    }

    fun stop() { job?.cancel(); job = null }
}
