package za.co.drarotec.rfshield.monitor

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import za.co.drarotec.rfshield.core.GpsRaw
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.RadioReading
import kotlin.math.abs

/**
 * GNSS / GPS jamming & spoofing detector.
 *
 * Uses every available signal:
 *
 * 1. FIX HEALTH  — C/N0, satellite count/geometry. Weak → likely jamming.
 * 2. AGC DROP    — automatic gain control. When a jammer enters range the
 *                  receiver's front-end turns itself down, dropping AGC
 *                  before C/N0 visibly collapses.
 *                  (API 26+: GnssMeasurement.getAutomaticGainControlLevelDb)
 * 3. MULTI-BAND  — L1 and L5 band counts and C/N0, plus the number of
 *                  constellations seen.
 *                  (API 26+: GnssMeasurement.getCarrierFrequencyHz)
 */
class GnssMonitor(private val ctx: Context) {

    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val prefs = ctx.getSharedPreferences("aegis_agc", Context.MODE_PRIVATE)

    /**
     * These fields are written on the main looper; volatile makes the new values visible to
     * readers on other threads.
     */
    @Volatile var reading: RadioReading = RadioReading(RadioId.GPS, "GPS / GNSS")
    @Volatile var lat: Double? = null
    @Volatile var lng: Double? = null
    @Volatile var lastFixMs: Long = 0L

    // ── Raw fields ───────────────────────────────────────────────────────────
    @Volatile var agcDropDb:      Float = 0f
    @Volatile var cn0DbHz:        Float = 0f
    @Volatile var satsUsed:       Int   = 0
    @Volatile var satsVisible:    Int   = 0
    @Volatile var l1Cn0:          Float = 0f
    @Volatile var l1Count:        Int   = 0
    @Volatile var l5Cn0:          Float = 0f
    @Volatile var l5Count:        Int   = 0
    @Volatile var constellations: Int   = 0

    private var locListener: LocationListener? = null
    private var statusCb:    GnssStatus.Callback? = null
    private var measCb:      GnssMeasurementsEvent.Callback? = null

    // EWMA AGC baseline — µ from shared prefs so it persists across restarts.
    @Volatile private var agcBaseline: Float = prefs.getFloat(KEY_AGC, Float.NaN)
    private var saveCounter = 0

    fun gpsRaw() = GpsRaw(
        cn0DbHz        = cn0DbHz,
        satsUsed       = satsUsed,
        satsVisible    = satsVisible,
        agcDropDb      = agcDropDb,
        l1Cn0          = l1Cn0,
        l1Count        = l1Count,
        l5Cn0          = l5Cn0,
        l5Count        = l5Count,
        constellations = constellations,
    )

    fun start() {
        locListener = LocationListener { loc ->
            lat = loc.latitude; lng = loc.longitude
            lastFixMs = System.currentTimeMillis()
        }
        // runCatching swallows a missing-permission failure, leaving lat and lng null. Updates
        // arrive every 1 s with no distance threshold.
        runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locListener!!, Looper.getMainLooper()) }

        statusCb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) = parse(status)
            override fun onStopped() {
                reading = reading.copy(available = false, quality = 0f, primary = "0 sats", detail = "GNSS stopped")
            }
        }
        runCatching {
            // The executor overload needs API 30. Older releases take a Handler on the main
            // looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                lm.registerGnssStatusCallback(ContextCompat.getMainExecutor(ctx), statusCb!!)
            else
                lm.registerGnssStatusCallback(statusCb!!, Handler(Looper.getMainLooper()))
        }

        // Measurement callback: AGC + carrier frequencies
        measCb = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
                // Prefer the Android 14 GnssAutomaticGainControl stream when
                // available; fall back to the classic measurement field.
                val agcLevel = extractAgc(event)
                if (agcLevel != null) updateAgc(agcLevel)
                extractBands(event)
            }
        }
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                lm.registerGnssMeasurementsCallback(ContextCompat.getMainExecutor(ctx), measCb!!)
            else
                lm.registerGnssMeasurementsCallback(measCb!!, Handler(Looper.getMainLooper()))
        }
    }

    fun stop() {
        // Each unregister is wrapped separately so one failure doesn't skip the rest. Nulling the
        // fields lets stop run twice safely.
        statusCb?.let { runCatching { lm.unregisterGnssStatusCallback(it) } }; statusCb = null
        measCb?.let { runCatching { lm.unregisterGnssMeasurementsCallback(it) } }; measCb = null
        locListener?.let { runCatching { lm.removeUpdates(it) } }; locListener = null
    }

    // ── AGC ──────────────────────────────────────────────────────────────────

    /**
     * Extracts a representative L1 AGC level (dB) from a measurements event.
     *
     * On Android 14 (API 34) prefers the high-level [GnssAutomaticGainControl]
     * stream. Falls back to the classic per-measurement field on older OS.
     * If no L1 entries exist, all reported entries are averaged instead.
     * Returns null when this device reports no AGC at all, so we leave the
     * baseline untouched instead of feeding in a zero.
     */
    @SuppressLint("NewApi")
    private fun extractAgc(event: GnssMeasurementsEvent): Float? {
        // Modern path (Android 14+).
        if (Build.VERSION.SDK_INT >= 34) {
            val gacs = event.gnssAutomaticGainControls
            // Entries within BAND_TOL of L1 are preferred. If there are none, every reported band
            // is averaged.
            val l1 = gacs.filter { abs(it.carrierFrequencyHz - L1_HZ) < BAND_TOL }
                .ifEmpty { gacs }
            // An empty modern stream falls through to the per-measurement fields.
            if (l1.isNotEmpty()) return l1.map { it.levelDb }.average().toFloat()
        }
        // Classic path (API 26+).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val ms = event.measurements
            .filter { it.hasAutomaticGainControlLevelDb() }
        val l1 = ms.filter { it.hasCarrierFrequencyHz() && abs(it.carrierFrequencyHz - L1_HZ) < BAND_TOL }
            .ifEmpty { ms }
        // Returning null keeps a device without AGC from pulling the baseline toward zero.
        if (l1.isEmpty()) return null
        return l1.map { it.automaticGainControlLevelDb }.average().toFloat()
    }

    /**
     * Update the slow EWMA baseline and compute how far AGC has dropped.
     *
     * The baseline learns faster while AGC is within 2 dB of it. A drop larger
     * than that — most likely a jammer taking the front end down — only moves
     * the baseline slowly, so a sustained jam keeps reading a large
     * [agcDropDb] instead of the system quickly "learning jamming as normal".
     */
    private fun updateAgc(level: Float) {
        // A NaN baseline means nothing was stored yet, so the first sample seeds it and the first
        // drop reads 0.
        if (agcBaseline.isNaN()) agcBaseline = level
        val delta = abs(level - agcBaseline)
        // Deviations under 2 dB move the baseline at 0.05 per update, larger ones at 0.01. For
        // example, with a baseline of 40 and a level of 34, the baseline only moves to 39.94,
        // leaving a drop of 5.94 dB.
        val alpha = if (delta < 2.0f) 0.05f else 0.01f
        agcBaseline += alpha * (level - agcBaseline)

        // The baseline is persisted every 20th update to limit writes. Up to 19 updates of
        // learning can be lost if the process dies.
        if (++saveCounter >= 20) {
            saveCounter = 0
            prefs.edit().putFloat(KEY_AGC, agcBaseline).apply()
        }

        // This is computed after the baseline update and is absolute, so a rise in AGC also reads
        // as a drop.
        agcDropDb = abs(level - agcBaseline)
    }

    // ── Multi-band ────────────────────────────────────────────────────────────

    private fun extractBands(event: GnssMeasurementsEvent) {
        val constTypes = mutableSetOf<Int>()
        var l1Sum = 0.0;  var l1N = 0
        var l5Sum = 0.0;  var l5N = 0
        val hasCarrierFreq = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        for (m in event.measurements) {
            // Every measurement adds its constellation, whether or not it reports a carrier
            // frequency.
            constTypes.add(m.constellationType)
            if (hasCarrierFreq && m.hasCarrierFrequencyHz()) {
                val hz = m.carrierFrequencyHz.toDouble()
                val cn0 = m.cn0DbHz
                // Carriers outside both windows count only toward constellations.
                if (hz in 1_559e6..1_610e6)       { l1Sum += cn0; l1N++ }
                else if (hz in 1_160e6..1_300e6)  { l5Sum += cn0; l5N++ }
            }
        }

        // These fields are overwritten on every event, and a band with no entries reads 0 C/N0.
        l1Count       = l1N
        l1Cn0         = if (l1N > 0) (l1Sum / l1N).toFloat() else 0f
        l5Count       = l5N
        l5Cn0         = if (l5N > 0) (l5Sum / l5N).toFloat() else 0f
        constellations = constTypes.size
    }

    // ── GnssStatus → RadioReading ─────────────────────────────────────────────

    private fun parse(status: GnssStatus) {
        val total = status.satelliteCount
        var cn0Sum = 0f; var cn0N = 0; var used = 0
        for (i in 0 until total) {
            val v = status.getCn0DbHz(i)
            // Zero C/N0 entries are left out of the average but still count toward the visible
            // total.
            if (v > 0f) { cn0Sum += v; cn0N++ }
            if (status.usedInFix(i)) used++
        }
        val avg = if (cn0N > 0) cn0Sum / cn0N else 0f
        cn0DbHz     = avg
        satsUsed    = used
        satsVisible = total

        // 18 dB-Hz maps to 0 and 42 maps to 1. For example, an average of 30 with 4 satellites
        // used scores 0.5·0.65 + 0.571·0.35 ≈ 0.53.
        val cn0Score = ((avg - 18) / 24f).coerceIn(0f, 1f)
        val satScore = (used / 7f).coerceIn(0f, 1f)
        // The AGC label is only shown from 3 dB of deviation.
        val agcLabel = if (agcDropDb >= 3f) " · AGC Δ${"%.0f".format(agcDropDb)}dB" else ""

        // copy keeps the id and name fixed at construction.
        reading = reading.copy(
            available  = true,
            quality   = if (total == 0) 0f else (cn0Score * 0.65f + satScore * 0.35f).coerceIn(0f, 1f),
            primary = "$used/$total sats",
            detail  = "C/N0 ${"%.0f".format(avg)} dB-Hz$agcLabel",
        )
    }

    companion object {
        private const val KEY_AGC       = "agc_baseline_db_v3"
        private const val L1_HZ         = 1_575.42e6
        /**
         * With this tolerance, carriers from 1565.42 to 1585.42 MHz count as L1.
         */
        private const val BAND_TOL       = 10e6
    }
}
