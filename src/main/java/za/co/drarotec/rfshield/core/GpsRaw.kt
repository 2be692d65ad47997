package za.co.drarotec.rfshield.core

/** GPS raw metrics. */
data class GpsRaw(
    val cn0DbHz: Float = 0f,
    val satsUsed: Int = 0,
    val satsVisible: Int = 0,
    val agcDropDb: Float = 0f,
    val l1Cn0: Float = 0f,
    val l1Count: Int = 0,
    val l5Cn0: Float = 0f,
    val l5Count: Int = 0,
    val constellations: Int = 0,
)
