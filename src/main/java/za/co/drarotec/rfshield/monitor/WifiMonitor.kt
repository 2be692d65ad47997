/*
 * Turns Wi-Fi scan results into two readings, one for 2.4 GHz and one for 5 GHz, each holding the
 * strongest signal level seen and how many access points were heard. Callers run start once, then
 * call poll repeatedly to request a scan and rebuild both readings. Each reading is replaced by a
 * new copy in a volatile field, so readers on other threads see the latest one.
 */
package za.co.drarotec.rfshield.monitor

import android.content.Context
import android.net.wifi.WifiManager
import za.co.drarotec.rfshield.core.Quality
import za.co.drarotec.rfshield.core.RadioId
import za.co.drarotec.rfshield.core.RadioReading

@Suppress("DEPRECATION")
class WifiMonitor(private val ctx: Context) {

    private val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Volatile var band24 = RadioReading(RadioId.WIFI_24, "Wi-Fi 2.4 GHz")
    @Volatile var band5  = RadioReading(RadioId.WIFI_5,  "Wi-Fi 5 GHz")

    fun start() = refresh()
    fun stop() {}

    fun poll() {
        // A requested scan finishes later, so refresh reads the previous results and the new ones
        // appear on a later poll.
        runCatching { wifi.startScan() }
        refresh()
    }

    private fun refresh() {
        if (!wifi.isWifiEnabled) {
            // Only this path sets disabled to true; the paths below reset it to false.
            band24 = band24.copy(available = false, primary = "off", detail = "Wi-Fi disabled", disabled = true)
            band5  = band5.copy( available = false, primary = "off", detail = "Wi-Fi disabled", disabled = true)
            return
        }
        val results = runCatching { wifi.scanResults }.getOrDefault(emptyList())
        var c24 = 0; var c5 = 0
        // Int.MIN_VALUE marks a band with no signal yet. For example, results at -70 and -60 dBm
        // on 2412 MHz give c24 = 2 and best24 = -60.
        var best24 = Int.MIN_VALUE; var best5 = Int.MIN_VALUE
        for (r in results) {
            when (r.frequency) {
                in 2400..2500 -> { c24++; if (r.level > best24) best24 = r.level }
                in 4900..7125 -> { c5++;  if (r.level > best5)  best5  = r.level }
            }
        }
        val conn = runCatching { wifi.connectionInfo }.getOrNull()
        // A networkId of -1 means no connected network. When one is connected, its RSSI can raise
        // its band's best level even if the scan list missed it.
        if (conn != null && conn.networkId != -1) {
            if (conn.frequency in 2400..2500 && conn.rssi > best24) best24 = conn.rssi
            if (conn.frequency in 4900..7125 && conn.rssi > best5)  best5  = conn.rssi
        }
        // A band is available only when some level replaced the marker; otherwise it shows a dash.
        band24 = if (best24 != Int.MIN_VALUE) band24.copy(available = true, quality = Quality.fromDbm(best24, -90, -50), primary = "$best24 dBm", detail = "$c24 AP", disabled = false)
                 else band24.copy(available = false, primary = "—", detail = "no 2.4 GHz APs", disabled = false)
        band5  = if (best5 != Int.MIN_VALUE)  band5.copy( available = true, quality = Quality.fromDbm(best5,  -90, -50), primary = "$best5 dBm",  detail = "$c5 AP",  disabled = false)
                 else band5.copy( available = false, primary = "—", detail = "no 5 GHz APs", disabled = false)
    }
}
