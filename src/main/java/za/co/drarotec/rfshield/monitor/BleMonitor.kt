/*
 * Estimates Bluetooth LE advertising activity by counting scan results. The scan callback bumps an
 * atomic counter, and each poll() drains that counter, divides it by the seconds since the last
 * poll and scales the rate into a 0..1 busyness stored in the reading. start() must run before
 * poll() gives a rate, because poll() leaves the reading alone while no callback is held; stop()
 * or a failed scan clears that callback.
 */
package za.co.drarotec.rfshield.monitor

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.RadioReading
import java.util.concurrent.atomic.AtomicInteger

/** BLE advertisement activity in the 2.4 GHz band, reported as info. */
class BleMonitor(private val ctx: Context) {

    @Volatile var reading = RadioReading(RadioId.BLE, "BLE 2.4 GHz")

    /**
     * Atomic because scan callbacks add to it while poll() drains it with getAndSet, so no advert
     * is counted twice or lost between the two.
     */
    private val counter = AtomicInteger(0)
    private var cb: ScanCallback? = null
    private var lastPollMs: Long = 0L

    private fun getScanner() = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
        ?.adapter?.bluetoothLeScanner

    fun start() {
        val scanner = getScanner()
        if (scanner == null) {
            reading = reading.copy(available = false, primary = "—", detail = "BT off")
            return
        }
        cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                counter.incrementAndGet()
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                counter.addAndGet(results?.size ?: 0)
            }
            override fun onScanFailed(errorCode: Int) {
                cb = null
                reading = reading.copy(available = false, primary = "—", detail = "scan failed $errorCode")
            }
        }
        // Resetting here means the first poll after a restart neither counts adverts from an
        // earlier session nor measures time from an old poll.
        counter.set(0)
        lastPollMs = 0L
        runCatching {
            scanner.startScan(null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                cb)
        }.onFailure {
            // No scan runs, so poll() keeps this reading instead of reporting 0/s.
            cb = null
            reading = reading.copy(available = false, primary = "—", detail = "scan failed")
        }
    }

    fun stop() {
        runCatching { getScanner()?.stopScan(cb) }
        cb = null
    }

    fun poll(nowMs: Long) {
        if (getScanner() == null) {
            reading = reading.copy(available = false, primary = "—", detail = "BT off")
            return
        }
        // Nothing is scanning (never started, stopped or failed), so the reading set on failure is
        // kept.
        if (cb == null) return
        val n = counter.getAndSet(0)
        // Example: with polls 3000 ms apart dt is 3 s. A gap of 100 ms is clamped up to 0.2 s and
        // a gap of 9 s down to 5 s. The first poll assumes 1 s.
        val dt = if (lastPollMs == 0L) 1f else ((nowMs - lastPollMs) / 1000f).coerceIn(0.2f, 5f)
        lastPollMs = nowMs
        val peak = 12f   // adverts/s mapped to full scale
        // Example: 30 adverts over 2 s gives 15/s, and 15/12 clamps to 1. 6 adverts/s gives 0.5.
        val busy = (n / dt / peak).coerceIn(0f, 1f)
        reading = reading.copy(
            available = true, quality = busy,
            primary = "%.0f".format(n / dt) + "/s",
            detail = "2.4 GHz activity · info",
        )
    }
}
