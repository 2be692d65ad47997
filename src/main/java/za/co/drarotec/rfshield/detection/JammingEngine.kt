package za.co.drarotec.rfshield.detection

import za.co.drarotec.rfshield.core.AppState
import za.co.drarotec.rfshield.core.GpsRaw
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.RadioReading
import za.co.drarotec.rfshield.core.SignalSnapshot
import za.co.drarotec.rfshield.core.ThreatLevel
import za.co.drarotec.rfshield.core.Trend

/**
 * Jammer hunter. Knows what a JAMMED (not just quiet) radio looks like:
 *  - several monitored bands collapse together (broadband jammer),
 *  - a noise-floor spike,
 *  - GPS L1 swamped while L5 still locks.
 *
 * Declination is passed through to the UI.
 */
class JammingEngine(private val warmupMs: Long = 8_000L) {

    /**
     * Set from the first snapshot's time. Warmup is measured from there.
     */
    private var startMs = -1L

    private class Track {
        var streak = 0
        var baseline = -1f
    }
    /**
     * One baseline and streak per radio, created on first use and kept for the engine's life.
     */
    private val tracks = HashMap<RadioId, Track>()

    private var agcStreak = 0
    // Absolute GPS collapse: consecutive ticks with sats-in-view but zero usable.
    private var gpsAbsStreak = 0

    private var lastJamMs: Long = -1L
    private val lastUsableMs = HashMap<RadioId, Long>()

    private var proxEma = 0f

    private val bearingEstimator = BearingEstimator()
    private val intensityHistory = ArrayDeque<Pair<Long, Float>>()

    // --- Rotation DF: 24 heading bins (15° each) hold a smoothed proximity reading.
    // We estimate bearing from the heading bin with strongest response,
    // and require enough bins covered to avoid false lock on noise.
    private val rotBins  = FloatArray(24)
    private val rotSeen  = BooleanArray(24)
    /**
     * Counts the true entries in rotSeen and is reset together with them.
     */
    private var rotCovered = 0

    // L1 CN0 reference (slow EMA, only rises).
    private var l1Baseline = -1f

    private val dropThreshold    = 0.30f   // drop below baseline → degraded
    private val degradedMaxQuality = 0.55f // quality is the ground truth, not drop alone
    private val sustainTicks     = 5    // ticks sustained before declaring degraded
    private val baseEmaWarm      = 0.12f
    private val baseEmaRun       = 0.03f
    private val agcJamThresholdDb = 5.0f    // jam-candidate
    private val agcStrongDb      = 18.0f    // fully-saturated AGC loop
    private val absGpsCollapse   = 0.12f    // GPS quality this low …
    private val gpsHealthyBaseline = 0.45f  // … that WAS healthy → hard denial (jam or no-sky)
    private val cn0FarDbHz = 28f
    private val proxSmooth = 0.15f
    // Once SUSPICIOUS or JAMMING, a SAFE reading is held at SUSPICIOUS for this
    // long, so a pulsed jammer does not cancel the alert.
    private val jamHoldMs: Long = 12_000L
    // A band at or above this quality counts as usable for collapse detection.
    private val usableFloor = 0.35f
    private val collapseQ = 0.18f
    private val collapseWindowMs = 8_000L

    fun update(
        snapshot: SignalSnapshot,
        gps: GpsRaw,
        posEastM: Double?,
        posNorthM: Double?,
        declinationDeg: Float,
        headingDeg: Float,
    ): AppState {
        var cn0DbHz = gps.cn0DbHz
        if (startMs < 0) startMs = snapshot.tMillis
        val inWarmup = (snapshot.tMillis - startMs) < warmupMs

        val radios = LinkedHashMap<RadioId, RadioReading>(snapshot.radios.size)
        var degradedCount = 0
        var sumIntensity = 0f
        var availableCount = 0
        var gpsReporting = false
        var gpsHardDenied = false

        for ((id, raw) in snapshot.radios) {
            if (!raw.available) {
                radios[id] = raw
                continue
            }
            availableCount++

            if (id == RadioId.BLE) {   // not used for jamming
                radios[id] = raw
                continue
            }

            if (id == RadioId.GPS) gpsReporting = true

            val track = tracks.getOrPut(id) { Track() }
            if (track.baseline < 0f) track.baseline = raw.quality
            // The baseline adapts only while the streak is below sustainTicks. Once a band is
            // degraded its baseline freezes, so a long jam is not absorbed into "healthy" and the
            // alert does not fade on its own.
            if (track.streak < sustainTicks) {
                val emaPer = if (inWarmup) baseEmaWarm else baseEmaRun
                track.baseline = track.baseline + emaPer * (raw.quality - track.baseline)
            }
            // A reading above the baseline gives a drop of 0, not a negative value.
            val drop = (track.baseline - raw.quality).coerceIn(0f, 1f) // how much the signal fell below healthy
            // quality is ground truth: drop alone false-flags natural fading.
            val real = drop > dropThreshold && raw.quality < degradedMaxQuality
            // A single non-degraded tick resets the streak. Degraded needs sustainTicks
            // consecutive ticks.
            track.streak = if (real) track.streak + 1 else 0
            val degraded = track.streak >= sustainTicks
            if (degraded) {
                degradedCount++
                sumIntensity += drop
                // "GPS denied" is only a jam when it used to WORK. No-sky places
                // have a low GPS baseline; REAL jamming kills a healthy GPS.
                if (id == RadioId.GPS) {
                    val absoluteOut =
                        raw.quality < absGpsCollapse && track.baseline > gpsHealthyBaseline
                    if (absoluteOut) gpsHardDenied = true
                }
            }
            radios[id] = raw.copy(degraded = degraded)
        }

        // GPS reporting with satellites in view but none used: the streak rises
        // by one per tick (capped at 30) and decays by two otherwise.
        if (gpsReporting && gps.satsUsed == 0 && gps.satsVisible >= 1) gpsAbsStreak = minOf(gpsAbsStreak + 1, 30)
        else gpsAbsStreak = maxOf(gpsAbsStreak - 2, 0)
        // The streak rises by one and falls by two, and it is capped at 30. After a long denial it
        // takes 13 clear ticks to fall below sustainTicks (30 minus 2×13 is 4).
        val gpsNoSky = gpsAbsStreak >= sustainTicks
        // Many satellites in view, none usable.
        val satsSwamped = gps.satsVisible >= 4 && gps.satsUsed == 0

        // L1 "reference" strength = only rises (EMA). Jam drops it hard.
        if (gps.l1Count >= 3) {
            // The first reading with at least 3 L1 satellites seeds the reference. After that it
            // only moves up, by 10% of the gap: at 30, a reading of 40 gives 31.
            if (l1Baseline < 0f) l1Baseline = gps.l1Cn0
            else if (gps.l1Cn0 > l1Baseline) l1Baseline += (gps.l1Cn0 - l1Baseline) * 0.1f
        }
        // TARGETED-JAMMER SIGNATURE: noise swamps GPS L1 from a strong baseline
        // while L5 keeps locking.
        val l1WasStrong = l1Baseline > 30f
        // GPS-collapsed signals:
        //   (A) L1 drop while L1 was strong (total loss counts as a huge drop)
        //   (B) sats in view but few of them usable
        val l1DropFromStrong =
            if (l1WasStrong && gps.l1Count == 0) 99f
            else if (l1WasStrong) (l1Baseline - gps.l1Cn0).coerceAtLeast(0f) else 0f
        // (B) a lot in view, few/none usable.
        val satsInViewButCollapsed = gps.satsVisible >= 4 && (gps.satsUsed * 5 < gps.satsVisible)
        // Fewer than one in five visible satellites used: 10 visible with 1 used passes (5 < 10),
        // but 2 used fails (10 is not < 10). Total L1 loss counts as a drop of 99, above the 12 dB
        // limit.
        val l1SwampedByJammer = l1DropFromStrong > 12f && satsInViewButCollapsed
        val l5StillLocking = gps.l5Count >= 2 && gps.l5Cn0 > 22f
        val l1JamBoost = l1SwampedByJammer && l5StillLocking

        // GPS evidence of jamming: sustained absolute denial or L1 swamped.
        val gpsIsSus = gpsNoSky || l1SwampedByJammer

        // (C) Count bands that are degraded or collapsed shortly after being
        //     usable; GPS evidence adds one more. 2+ means broadband jamming.
        var jamBands = 0
        // Only these four bands are checked. GPS contributes at most one band, added below.
        for (id in listOf(RadioId.CELL_MODERN, RadioId.CELL_LEGACY, RadioId.WIFI_24, RadioId.WIFI_5)) {
            val raw = snapshot.radios[id] ?: continue
            // Disabled radios don't feed the jam score.
            if (raw.disabled) { lastUsableMs.remove(id); continue }
            val wasDegraded = radios[id]?.degraded == true
            // Collapse inference: this radio had usable signal within the
            // collapse window, and now it is unavailable or below collapseQ.
            val lost = lastUsableMs[id]?.let { last ->
                val dt = snapshot.tMillis - last
                // dt must be at least 1 ms, so a usable stamp from a repeated timestamp does not
                // count. A band that is still healthy fails the quality test and is not counted.
                dt in 1..collapseWindowMs && (!raw.available || raw.quality < collapseQ)
            } == true
            if (wasDegraded || lost) jamBands++
            // Record usable presence AFTER evaluation, so this tick's collapse
            // still sees the previous healthy state.
            if (raw.available && raw.quality >= usableFloor) lastUsableMs[id] = snapshot.tMillis
        }
        jamBands += if (gpsIsSus) 1 else 0

        // AGC-based jam signature: noise-floor spike + GPS collapse.
        val gpsDegraded = radios[RadioId.GPS]?.degraded == true
        // Any tick under the threshold restarts the count.
        agcStreak = if (gps.agcDropDb >= agcJamThresholdDb) agcStreak + 1 else 0
        val agcJamming = agcStreak >= sustainTicks && (gpsNoSky || gpsDegraded)

        val meanInterf = if (degradedCount > 0) sumIntensity / degradedCount else 0f
        val bandFactor = when (degradedCount) { 0 -> 0f; 1 -> 0.22f; 2 -> 0.70f; else -> 1.0f }
        val collapseBoost = if (gpsHardDenied) 20f else 0f   // absolute collapse = stronger evidence
        // Example: 2 degraded bands with a mean drop of 0.5 give 0.70×100×0.5 = 35, which is
        // SUSPICIOUS. A hard GPS denial adds 20, giving 55.
        var threatScore = bandFactor * 100f * meanInterf + collapseBoost
        if (agcJamming) threatScore = maxOf(threatScore, 80f)  // AGC = definitive
        threatScore = threatScore.coerceIn(0f, 100f)

        // Order matters. OFFLINE wins first, and every hostile rule beats CALIBRATING, so warmup
        // never hides a jam.
        val level = when {
            availableCount == 0 -> ThreatLevel.OFFLINE
            // AGC spike + GPS collapse wins instantly
            agcJamming          -> ThreatLevel.JAMMING
            // Targeted GPS-L1 jamming: L1 swamped but L5 still alive.
            l1JamBoost          -> ThreatLevel.JAMMING
            // Sustained GPS denial with many satellites in view, none usable.
            gpsNoSky && satsSwamped -> ThreatLevel.JAMMING
            // Broad multi-band collapse.
            jamBands >= 2       -> ThreatLevel.JAMMING
            threatScore >= 66   -> ThreatLevel.JAMMING
            gpsIsSus            -> ThreatLevel.SUSPICIOUS
            threatScore >= 33   -> ThreatLevel.SUSPICIOUS
            inWarmup            -> ThreatLevel.CALIBRATING
            else                -> ThreatLevel.SAFE
        }

        // Jam-hold: remember the last hostile tick and hold SAFE at SUSPICIOUS
        // for jamHoldMs after it.
        if (level == ThreatLevel.SUSPICIOUS || level == ThreatLevel.JAMMING) lastJamMs = snapshot.tMillis
        // The hold only turns SAFE into SUSPICIOUS. CALIBRATING and OFFLINE pass through
        // unchanged. A hostile tick at tMillis 0 does not start a hold, because lastJamMs must be
        // above 0.
        val effectiveLevel = if (level == ThreatLevel.SAFE && lastJamMs > 0 && snapshot.tMillis - lastJamMs < jamHoldMs)
            ThreatLevel.SUSPICIOUS else level

        val isSus = effectiveLevel == ThreatLevel.SUSPICIOUS || effectiveLevel == ThreatLevel.JAMMING

        // Maps 5 dB to 0 and 18 dB to 1. For example, 11.5 dB gives 0.5.
        val agcForRank = ((gps.agcDropDb - agcJamThresholdDb) /
            (agcStrongDb - agcJamThresholdDb)).coerceIn(0f, 1f)
        // With at least 3 L1 satellites, the L1 average replaces the overall CN0.
        if (gps.l1Count >= 3) cn0DbHz = gps.l1Cn0
        // A CN0 of 0 or below is treated as no data. Otherwise 28 dB-Hz gives 0 and 14 gives 0.5.
        val cn0Severity = if (cn0DbHz > 0f) {
            ((cn0FarDbHz - cn0DbHz) / cn0FarDbHz).coerceIn(0f, 1f)
        } else 0f
        val meanInterfFor = (bandFactor * meanInterf).coerceIn(0f, 1f)
        val bandSev = (jamBands / 3f).coerceIn(0f, 1f)
        // CN0 weighs more than AGC; multi-band collapse is a difference CN0 cannot see.
        val rank = if (isSus) {
            maxOf(cn0Severity * 0.65f + agcForRank * 0.35f, maxOf(meanInterfFor, bandSev)).coerceIn(0f, 1f)
        } else 0f
        // Proximity is smoothed; intensity is shown only while suspicious or jamming.
        proxEma += proxSmooth * (rank - proxEma)
        // While suspicious or jamming, intensity never falls below 0.12, so the UI always shows
        // some strength. The EMA still decays toward 0 between alerts because rank is 0 then.
        val intensity = if (isSus) (0.12f + 0.88f * proxEma).coerceIn(0.12f, 1f) else 0f

        // intensity history for trend
        intensityHistory.addLast(snapshot.tMillis to intensity)
        // Keeps only the last 6 s of samples.
        while (intensityHistory.isNotEmpty() && snapshot.tMillis - intensityHistory.first().first > 6_000L)
            intensityHistory.removeFirst()

        // Compares with the oldest sample that is 2–4 s old. With no such sample it compares with
        // itself, which gives STEADY.
        val prev = intensityHistory.firstOrNull { snapshot.tMillis - it.first in 2_000L..4_000L }?.second ?: intensity
        val delta = intensity - prev
        val trend = when {
            delta >  0.04f -> Trend.WARMER
            delta < -0.04f -> Trend.COLDER
            else           -> Trend.STEADY
        }

        // --- Intensity-slope DF ---
        // Moving toward the jammer raises intensity, moving away lowers it;
        // the estimator infers the bearing from the walked path.
        val est = if (isSus) {
            bearingEstimator.update(posEastM, posNorthM, intensity)
        } else {
            // The walked-path estimate starts over with each new alert.
            bearingEstimator.reset()
            BearingEstimator.Result(null, 0f, "")
        }
        // --- Rotation DF: spin the phone and the heading with the strongest
        // response points at the source. Needs 16 of 24 bins covered.
        val rotResult = updateRotationDf(isSus, headingDeg, proxEma)
        var bearing = rotResult.first
        val rotConfidence = rotResult.second
        var confidence = 0f

        // The walked-path bearing wins; otherwise the rotation bearing;
        // otherwise a hint on how to find the direction.
        val info = when {
            est.bearingTrueDeg != null -> {
                bearing = est.bearingTrueDeg
                confidence = est.confidence
                est.info
            }
            bearing != null -> {
                confidence = rotConfidence
                "turn slowly on the spot, arrow points to the strongest signal"
            }
            isSus -> "turn slowly on the spot, or walk an L, finding direction…"
            else -> ""
        }

        val summary = when (effectiveLevel) {
            ThreatLevel.CALIBRATING -> "Calibrating baseline… hold still in a clear area"
            ThreatLevel.SAFE        -> "Environment nominal"
            ThreatLevel.OFFLINE     -> "No radios reporting (airplane mode?)"
            ThreatLevel.SUSPICIOUS  -> when {
                gpsIsSus -> "GPS signal weak or denied. Possible jamming or no clear sky"
                else     -> "$degradedCount band(s) degraded. Possible interference"
            }
            ThreatLevel.JAMMING     -> when {
                jamBands >= 2      -> "BROADBAND JAMMER: $jamBands bands collapsed together"
                l1JamBoost         -> "JAMMER: GPS L1 swamped, L5 still alive. Targeted RF interference"
                agcJamming         -> "JAMMER: GPS signal collapse + noise-floor spike"
                satsSwamped        -> "JAMMER: ${gps.satsVisible} GPS sats in view, 0 usable. Signal swamped"
                else               -> "JAMMER SIGNATURE: $degradedCount radios collapsed together"
            }
        }

        val debug = buildString {
            append("${gps.satsUsed}/${gps.satsVisible}sat ")
            append("L1:${"%.0f".format(gps.l1Cn0)}/${gps.l1Count} ")
            append("L5:${"%.0f".format(gps.l5Cn0)}/${gps.l5Count} ")
            append("agc\u0394${"%.1f".format(gps.agcDropDb)} jam$jamBands ")
            append("tL1?${if (l1JamBoost) "Y" else "n"} ")
            append("sky?${if (satsSwamped) "Y" else "n"} ")
            append("I${(intensity*100).toInt()} cf${(confidence*100).toInt()} ")
            append("rot$rotCovered/${(rotConfidence*100).toInt()} ")
            append("${gps.constellations}con")
        }
        return AppState(
            snapshot = snapshot.copy(radios = radios),
            jpi = threatScore.toInt(), threat = effectiveLevel,
            intensity = intensity, trend = trend,
            degradedBands = degradedCount, message = summary,
            bearingDeg = bearing, bearingConfidence = confidence,
            bearingInfo = info,
            declinationDeg = declinationDeg,
            gpsDenied = gpsNoSky, debug = debug,
        )
    }

    // Feed one tick into the heading bins. Returns (bearing, confidence) once
    // enough bins are covered and the contrast is clear; resets when inactive.
    private fun updateRotationDf(isSus: Boolean, headingDeg: Float, intensity: Float): Pair<Float?, Float> {
        // A weak tick is skipped but keeps the collected bins. Only leaving the alert clears them.
        if (!isSus || intensity < 0.12f) {
            if (!isSus) { rotSeen.fill(false); rotCovered = 0; rotBins.fill(0f) }
            return null to 0f
        }
        // Normalises negative headings: -10° becomes 350°, which is bin 23.
        val hd = ((headingDeg % 360f) + 360f) % 360f
        // The clamp keeps the index in 0..23 even if float rounding yields 360.
        val bin = ((hd / 15f).toInt()).coerceIn(0, 23)
        // The first visit seeds a bin with the reading, and later visits smooth it at 0.3.
        if (!rotSeen[bin]) { rotSeen[bin] = true; rotCovered++; rotBins[bin] = intensity }
        else rotBins[bin] += (intensity - rotBins[bin]) * 0.3f
        // 16 bins × 15° = 240°.
        if (rotCovered < 16) return null to 0f   // need ≥240° rotation

        // Pick peak bin, contrast between the strongest and weakest covered bin.
        // A clean signal has a clear peak; noise has flat response.
        var top = -1f; var low = 2f; var peakBin = 0
        for (i in 0 until 24) {
            if (!rotSeen[i]) continue
            val v = rotBins[i]
            if (v > top) { top = v; peakBin = i }
            if (v < low) low = v
        }
        val contrast = top - low
        if (contrast < 0.08f) return null to 0f
        // Points to the centre of the peak bin. Bin 3 gives 52.5°.
        val arrow = peakBin * 15f + 7.5f
        // The minimum contrast of 0.08 gives 0.24. A contrast of about 0.34 or more gives full
        // confidence.
        val conf = (contrast * 3f).coerceIn(0f, 1f)
        return arrow to conf
    }
}
