/*
 * Names the radio sources that readings and snapshot maps are keyed by.
 */
package za.co.drarotec.rfshield.core

enum class RadioId { CELL_LEGACY, CELL_MODERN, WIFI_24, WIFI_5, GPS, BLE }
