/*
 * Registers a rotation-vector sensor listener only while the caller is composed, and turns each
 * reading into a true-north heading in degrees. The heading and an accuracy flag are published as
 * Compose State, so readers recompose on every change. The listener is set up and torn down in a
 * DisposableEffect keyed on the context.
 */
package za.co.drarotec.rfshield.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * UI-side compass result.
 */
class CompassState(val heading: State<Float>, val reliable: State<Boolean>)

/** True-north heading from the rotation-vector sensor while the caller is composed. */
@Composable
fun rememberCompassState(declinationDeg: Float): CompassState {
    val context = LocalContext.current
    /**
     * Wrapped with rememberUpdatedState so the listener always reads the latest declination
     * without re-registering the sensor.
     */
    val declination by rememberUpdatedState(declinationDeg)
    val heading = remember { mutableStateOf(0f) }
    val reliable = remember { mutableStateOf(false) }
    DisposableEffect(context) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val rot = FloatArray(9); val orient = FloatArray(3)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rot, e.values)
                SensorManager.getOrientation(rot, orient)
                // Kotlin's % keeps the sign of the dividend, so the add-360-and-mod-again step
                // keeps the result in [0, 360). For example, an azimuth of -30° plus a declination
                // of 5 gives -25, then 335, then 335.
                heading.value = ((Math.toDegrees(orient[0].toDouble()).toFloat() + declination) % 360f + 360f) % 360f
            }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {
                // Only MEDIUM or HIGH accuracy counts as reliable, and the flag stays false until
                // the first accuracy callback arrives.
                reliable.value = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
            }
        }
        // If the service or the sensor is missing, nothing is registered, so heading stays 0 and
        // reliable stays false.
        sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sm?.unregisterListener(listener) }
    }
    /**
     * Remembered so every recomposition returns the same wrapper around the live states.
     */
    return remember { CompassState(heading, reliable) }
}
