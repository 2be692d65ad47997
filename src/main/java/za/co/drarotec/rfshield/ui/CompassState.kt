package za.co.drarotec.rfshield.ui

import androidx.compose.runtime.State

/**
 * UI-side compass result.
 */
private class CompassState(val heading: State<Float>, val reliable: State<Boolean>)
