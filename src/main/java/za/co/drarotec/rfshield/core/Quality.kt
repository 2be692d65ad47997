/*
 * Turns raw dBm and SINR readings into 0..1 quality scores, with sentinel inputs giving 0f or
 * null.
 */
package za.co.drarotec.rfshield.core

object Quality {
    fun fromDbm(dbm: Int, bad: Int, good: Int): Float {
        if (dbm == Int.MIN_VALUE || dbm == 0 || dbm == Int.MAX_VALUE) return 0f
        return ((dbm - bad).toFloat() / (good - bad)).coerceIn(0f, 1f)
    }

    // Values outside ±60 are treated as tenths of a dB
    fun normSinrDb(raw: Int): Int? = when {
        raw == Int.MIN_VALUE || raw == Int.MAX_VALUE -> null
        raw > 60 || raw < -60 -> raw / 10
        else -> raw
    }?.coerceIn(-25, 40)

    /**
     * Example: 10 dB becomes (10 + 5) / 25 = 0.6, and -5 dB or lower maps to 0.
     */
    fun fromSinrDb(raw: Int): Float? = normSinrDb(raw)?.let { ((it + 5f) / 25f).coerceIn(0f, 1f) }
}
