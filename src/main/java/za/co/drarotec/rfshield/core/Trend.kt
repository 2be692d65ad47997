/*
 * Enumerates three trend directions: WARMER, COLDER and STEADY.
 */
package za.co.drarotec.rfshield.core

enum class Trend { WARMER, COLDER, STEADY }
