/*
 * Lists five threat states, from CALIBRATING and SAFE through to JAMMING and OFFLINE.
 */
package za.co.drarotec.rfshield.core

enum class ThreatLevel { CALIBRATING, SAFE, SUSPICIOUS, JAMMING, OFFLINE }
