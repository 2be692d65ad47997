/*
 * Reports serving and neighbouring cell signal as two readings, one for 4G/5G and one for 2G/3G.
 * On API 31+ start() registers a callback on a single-thread executor, and signal, cell-list and
 * service-state events flow into bootstrap, parseCells and applyServiceState. poll() then only
 * asks for an extra cell refresh. Below API 31, poll() does all the work, reading service state
 * and the cell list directly. parseCells keeps the best-scoring cell of each class. inService, set
 * by applyServiceState, stops parseCells from overwriting the 4G/5G out-of-service reading. stop()
 * shuts the executor, and the next start() replaces it.
 */
package za.co.drarotec.rfshield.monitor

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import za.co.drarotec.rfshield.core.Quality
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.RadioReading
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads the serving cell. Modern path (API 31+): push-based [TelephonyCallback] with
 * SignalStrengthsListener, CellInfoListener and ServiceStateListener on a background executor.
 * Legacy path (API <31): on-demand allCellInfo.
 */
class CellularMonitor(private val ctx: Context) {

    @Volatile var modern = RadioReading(RadioId.CELL_MODERN, "4G / 5G")
    @Volatile var legacy = RadioReading(RadioId.CELL_LEGACY, "GSM / 3G")
    /**
     * Only written when a registered NR or LTE cell is seen, so it keeps its last value when later
     * lists contain no registered cell.
     */
    @Volatile var registeredCell: String? = null   // "nr" | "lte" | null = none

    private val tm: TelephonyManager? = ctx.getSystemService(TelephonyManager::class.java)
    private var cb: TelephonyCallback? = null
    // Recreated in start() once stop() has shut it down: a terminated executor rejects tasks.
    private var exec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Starts true so the first cell list can fill the readings before any service state arrives.
     * It is volatile because callbacks write it on the executor thread.
     */
    @Volatile private var inService = true

    fun start() {
        if (exec.isShutdown) exec = Executors.newSingleThreadExecutor()
        // Below API 31 nothing is registered. start() only makes sure the executor exists, and
        // readings come solely from poll().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) startModern()
    }

    private fun startModern() {
        val c = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.CellInfoListener, TelephonyCallback.ServiceStateListener {
            override fun onSignalStrengthsChanged(s: SignalStrength) = bootstrap(s)
            override fun onCellInfoChanged(cells: MutableList<CellInfo>) = parseCells(cells)
            override fun onServiceStateChanged(state: ServiceState) = applyServiceState(state.state)
        }
        cb = c
        runCatching {
            // Any exception from registering or from the seed task is swallowed, leaving readings
            // at their defaults until a callback or poll delivers data.
            tm?.registerTelephonyCallback(exec, c)
            // One-shot seed so readings appear immediately; callbacks keep it live.
            exec.execute { runCatching { tm?.allCellInfo?.let(::parseCells) } }
        }
    }

    fun stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cb?.let { c -> runCatching { tm?.unregisterTelephonyCallback(c) } }
        }
        cb = null
        // The next start() sees isShutdown and builds a fresh executor.
        runCatching { exec.shutdown() }
    }

    /** Legacy poll; on API 31+ a cheap on-demand refresh (callbacks do the real work). */
    fun poll() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Skip the request once stop() has shut the executor down.
                if (exec.isShutdown) return
                // The answer is delivered on exec and goes through the same parseCells path as
                // pushed updates.
                tm?.requestCellInfoUpdate(exec,
                    object : TelephonyManager.CellInfoCallback() {
                        override fun onCellInfo(cellInfo: MutableList<CellInfo>) = parseCells(cellInfo)
                    })
            } else pollLegacy()
        }
    }

    @Suppress("DEPRECATION")
    private fun pollLegacy() {
        // On API 26+ the service state is read first. When not in service the cell list is
        // skipped, so the "NO SERVICE" or "off" values set by applyServiceState stay on both
        // readings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { tm?.serviceState }.getOrNull()?.let { applyServiceState(it.state) }
            if (!inService) return
        }
        runCatching { tm?.allCellInfo }.getOrNull()?.let(::parseCells)
    }

    // ---------- internals ----------

    private fun applyServiceState(state: Int) {
        // Only STATE_IN_SERVICE counts as in service. Power-off marks both readings disabled, and
        // any other state shows "NO SERVICE". Nothing is restored here; the next parseCells or
        // bootstrap call does that.
        inService = state == ServiceState.STATE_IN_SERVICE
        if (!inService) {
            val off = state == ServiceState.STATE_POWER_OFF
            modern = modern.copy(available = false, quality = 0f,
                primary = if (off) "off" else "NO SERVICE", detail = if (off) "radio off" else "out of service", disabled = off)
            legacy = legacy.copy(available = false, primary = "—",
                detail = if (off) "radio off" else "out of service", disabled = off)
        }
    }

    /** Instant dBm seed on API 31+ — shows a real reading immediately, before cell info arrives. */
    private fun bootstrap(s: SignalStrength) {
        // Acts only while the 4G/5G reading is unavailable, so once parseCells has filled it, raw
        // signal-strength events no longer overwrite the chosen cell.
        if (modern.available) return
        val nr = s.getCellSignalStrengths(CellSignalStrengthNr::class.java).firstOrNull()
        val lte = s.getCellSignalStrengths(CellSignalStrengthLte::class.java).firstOrNull()
        // NR wins over LTE when both report a value. If neither does, the method returns without
        // touching the reading.
        val (dbm, tech) = when {
            nr != null && nr.dbm != CellInfo.UNAVAILABLE -> nr.dbm to "5G NR"
            lte != null && lte.dbm != CellInfo.UNAVAILABLE -> lte.dbm to "LTE"
            else -> return
        }
        modern = modern.copy(available = true, quality = Quality.fromDbm(dbm, -120, -80),
            primary = "$dbm dBm", detail = tech)
    }

    /** RSRP says a link EXISTS; SINR says whether it is actually USABLE. A strong-but-noisy
     *  cell (good RSRP, poor SINR) must rank BELOW a genuinely usable one, so the RSRP score is
     *  clamped by the SINR score. Unknown SINR never penalises. */
    private fun blend(rsrpQ: Float, rawSinr: Int): Float {
        // Example: an RSRP score of 0.8 with a SINR score of 0.3 yields 0.3. If fromSinrDb gives
        // null, the 0.8 stands.
        val s = Quality.fromSinrDb(rawSinr) ?: return rsrpQ
        return minOf(rsrpQ, s)
    }

    /** Detail string carrying technology + SINR in dB; unknown SINR leaves the label unchanged. */
    private fun sinrDetail(tech: String, rawSinr: Int): String {
        val db = Quality.normSinrDb(rawSinr)
        // Example: if normSinrDb gives 12, the result reads "LTE · SINR 12dB".
        return if (db != null) "$tech · SINR ${db}dB" else tech
    }

    /** 5G NR signal (API 29+) or null if this cell isn't NR. */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun nrReading(c: CellInfo): Triple<Float, String, String>? {
        if (c !is CellInfoNr) return null
        val ss = c.cellSignalStrength as? CellSignalStrengthNr ?: return null
        val dbm = ss.ssRsrp
        // An NR cell without RSRP returns null and then falls through the when below, which has no
        // NR branch, so it is skipped.
        if (dbm == CellInfo.UNAVAILABLE) return null
        return Triple(blend(Quality.fromDbm(dbm, -120, -80), ss.ssSinr), "$dbm dBm", sinrDetail("5G NR", ss.ssSinr))
    }

    private fun parseCells(cells: List<CellInfo>) {
        // Starting at -1 lets the first valid cell of each class win even with a score of 0.
        // Negative values never reach a reading because of coerceAtLeast below.
        var bestMod = -1f
        var bestLeg = -1f
        var modDbm = "—"; var modDetail = ""
        var legDbm = "—"; var legDetail = ""
        var registered: String? = null
        var sawMod = false; var sawLeg = false

        for (c in cells) {
            // --- 5G NR ---
            val nr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) nrReading(c) else null
            if (nr != null) {
                if (nr.first > bestMod) { bestMod = nr.first; modDbm = nr.second; modDetail = nr.third }
                if (c.isRegistered) registered = "nr"
                sawMod = true
                continue
            }
            when (c) {
                is CellInfoLte -> {
                    val s = c.cellSignalStrength
                    // Below API 26 neither RSRP nor RSSNR is read, so plain dBm is scored with no
                    // SINR clamp and no SINR in the label.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val rsrp = s.rsrp
                        if (rsrp != CellInfo.UNAVAILABLE) {
                            val q = blend(Quality.fromDbm(rsrp, -120, -80), s.rssnr)
                            if (q > bestMod) { bestMod = q; modDbm = "$rsrp dBm"; modDetail = sinrDetail("LTE", s.rssnr) }
                        } else continue
                    } else {
                        val v = s.dbm
                        if (v != CellInfo.UNAVAILABLE) { val q = Quality.fromDbm(v, -120, -80)
                            if (q > bestMod) { bestMod = q; modDbm = "$v dBm"; modDetail = "LTE" } } else continue
                    }
                    if (c.isRegistered) registered = "lte"
                    sawMod = true
                }
                is CellInfoWcdma -> {
                    val v = c.cellSignalStrength.dbm
                    if (v == CellInfo.UNAVAILABLE) continue
                    // Each technology is scored against its own dBm range: WCDMA from -110 to -80,
                    // GSM from -105 to -75, and NR/LTE from -120 to -80.
                    val q = Quality.fromDbm(v, -110, -80)
                    if (q > bestLeg) { bestLeg = q; legDbm = "$v dBm"; legDetail = "3G WCDMA" }
                    sawLeg = true
                }
                is CellInfoGsm -> {
                    val v = c.cellSignalStrength.dbm
                    if (v == CellInfo.UNAVAILABLE) continue
                    val q = Quality.fromDbm(v, -105, -75)
                    if (q > bestLeg) { bestLeg = q; legDbm = "$v dBm"; legDetail = "2G GSM" }
                    sawLeg = true
                }
            }
        }

        if (registered != null) registeredCell = registered
        // The 4G/5G reading changes only when in service and at least one NR or LTE cell had a
        // value. Otherwise it keeps its previous state, for example "NO SERVICE".
        if (sawMod && inService) modern = modern.copy(available = true, quality = bestMod.coerceAtLeast(0f),
            primary = modDbm, detail = modDetail, disabled = false)
        // The 2G/3G reading is always rewritten. With no usable WCDMA or GSM cell it becomes "not
        // in use", and disabled is cleared even if a power-off had set it.
        legacy = if (sawLeg) legacy.copy(available = true, quality = bestLeg.coerceAtLeast(0f),
            primary = legDbm, detail = legDetail, disabled = false)
        else legacy.copy(available = false, primary = "—", detail = "not in use", disabled = false)
    }
}
