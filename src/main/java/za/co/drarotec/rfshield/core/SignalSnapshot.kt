/*
 * A set of radio readings at one moment, keyed by radio ID.
 */
package za.co.drarotec.rfshield.core

data class SignalSnapshot(
    val tMillis: Long,
    val radios: Map<RadioId, RadioReading>,
)
