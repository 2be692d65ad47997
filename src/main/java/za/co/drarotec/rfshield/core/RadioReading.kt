/*
 * Holds one radio's displayed state: its label, score, primary and detail text, and availability,
 * degraded and disabled flags.
 */
package za.co.drarotec.rfshield.core

data class RadioReading(
    val id: RadioId,
    val label: String,
    val available: Boolean = false,
    val quality: Float = 0f,          // 0..1 normalised
    val primary: String = "—",
    val detail: String = "",
    val degraded: Boolean = false,
    val disabled: Boolean = false,
)
