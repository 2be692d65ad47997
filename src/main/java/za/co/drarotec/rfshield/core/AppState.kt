package za.co.drarotec.rfshield.core

/**
 * Defaults are the state before any reading: no snapshot, CALIBRATING threat, zero intensity. A
 * null bearingDeg or sourceBearingDeg means no estimate exists.
 */
data class AppState(
    val snapshot: SignalSnapshot? = null,
    val jpi: Int = 0,
    val threat: ThreatLevel = ThreatLevel.CALIBRATING,
    val intensity: Float = 0f,
    val trend: Trend = Trend.STEADY,
    val degradedBands: Int = 0,
    val message: String = "Calibrating…",
    // Bearing-to-source: bearing to the emitter + confidence.
    val bearingDeg: Float? = null,
    val bearingConfidence: Float = 0f,
    val bearingInfo: String = "",              // why no/low-conf bearing
    val declinationDeg: Float = 0f,            // true-north correction applied
    val gpsDenied: Boolean = false,            // user denied location
    // Triangulation: solved source position.
    val sourceBearingDeg: Float? = null,       // triangulated bearing to source
    val sourceDistanceM: Float = 0f,           // distance estimate
    val sourceFixes: Int = 0,                  // # of position-anchored readings
    val debug: String = "",                  // diagnostic text
)
