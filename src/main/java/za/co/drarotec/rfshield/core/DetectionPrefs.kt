package za.co.drarotec.rfshield.core

import android.content.Context
import android.content.SharedPreferences

/** Per-detector enable switches, persisted between launches. Defaults to ON
 *  (an absent key reads as enabled). */
object DetectionPrefs {
    private const val PREFS = "aegis_detect"
    const val CELL = "det_cell"   // cellular
    const val BLE  = "det_ble"    // Bluetooth-LE devices
    const val WIFI = "det_wifi"   // Wi-Fi devices/APs
    const val GPS  = "det_gps"    // GPS/GNSS

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * An absent key reads true, so a detector never switched off stays enabled.
     */
    fun enabled(ctx: Context, key: String): Boolean =
        prefs(ctx).getBoolean(key, true)

    fun set(ctx: Context, key: String, value: Boolean) {
        // apply() persists asynchronously; later enabled() calls in this process see the value at
        // once.
        prefs(ctx).edit().putBoolean(key, value).apply()
    }
}
