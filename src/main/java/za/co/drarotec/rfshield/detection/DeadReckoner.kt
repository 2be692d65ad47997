package za.co.drarotec.rfshield.detection

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Step-based dead reckoning for when GPS is unavailable.
 * Produces a local East/North position in metres.
 *
 * Heading  = rotation-vector sensor (magnetic, so we add the
 *            geomagnetic [declinationDeg] to get true-north bearings).
 * Stride   = Weinberg empirical model from per-step acceleration amplitude.
 */
class DeadReckoner(private val ctx: Context) : SensorEventListener {

    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accel = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val rot   = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    @Volatile var eastM: Double = 0.0;  private set
    @Volatile var northM: Double = 0.0; private set
    @Volatile var steps: Int = 0;       private set
    /** Magnetic→true correction in degrees. */
    @Volatile var declinationDeg: Float = 0f

    /** True-north heading in degrees 0..360. */
    fun getHeadingTrueDeg(): Float {
        // Kotlin's % keeps the sign of the dividend, so a negative declination can yield a
        // negative value. For example, 2 + (−5) = −3, which becomes 357.
        val h = (headingMag + declinationDeg) % 360f
        return if (h < 0) h + 360f else h
    }

    fun start() {
        accel?.let { sm?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        rot?.let   { sm?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }
    /**
     * A single call unregisters both the accelerometer and the rotation-vector listener.
     */
    fun stop() { sm?.unregisterListener(this) }

    fun reset() {
        eastM = 0.0; northM = 0.0; steps = 0
        // peakEma, gravityMag, filtMag and headingMag are kept, so the adapted levels survive a
        // reset.
        prevDyn = 0f; prevSlope = 0f; curMax = 0f; curMin = 0f; lastStepMs = 0L
    }

    /** Magnetic heading, 0..360, low-pass filtered. */
    @Volatile private var headingMag = 0f

    // step detector state
    private var filtMag = 9.81f
    private var gravityMag = 9.81f
    private var prevDyn = 0f
    private var prevSlope = 0f
    private var peakEma = 0f          // smoothed step peak — the adaptive-threshold yardstick
    private var curMax = 0f
    private var curMin = 0f
    private var lastStepMs = 0L

    override fun onSensorChanged(e: SensorEvent) = when (e.sensor.type) {
        Sensor.TYPE_ROTATION_VECTOR -> updateHeading(e)
        Sensor.TYPE_ACCELEROMETER  -> updateSteps(e)
        else -> Unit
    }
    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}

    private val rotM = FloatArray(9); private val rotRemap = FloatArray(9); private val orient = FloatArray(3)
    private fun updateHeading(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotM, e.values)
        // When the phone is held upright rather than flat, remap the axes so the
        // heading stays usable.
        val remapped = if (abs(rotM[8]) < 0.5f) {
            SensorManager.remapCoordinateSystem(rotM, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotRemap)
            rotRemap
        } else rotM
        SensorManager.getOrientation(remapped, orient)
        var deg = Math.toDegrees(orient[0].toDouble()).toFloat()
        if (deg < 0) deg += 360f
        // low-pass filter on the circle (avoid jumps at 0/360)
        var diff = deg - headingMag
        // The difference is taken the short way round. For example, from 350 to 10 gives −340,
        // which becomes +20, so h = 355 instead of a swing back through 180.
        if (diff > 180) diff -= 360f; else if (diff < -180) diff += 360f
        var h = headingMag + 0.25f * diff
        if (h < 0) h += 360f
        if (h >= 360) h -= 360f
        headingMag = h
    }

    private fun updateSteps(e: SensorEvent) {
        val rawMag = sqrt((e.values[0]*e.values[0] + e.values[1]*e.values[1] + e.values[2]*e.values[2]).toDouble()).toFloat()
        filtMag += LP_ALPHA * (rawMag - filtMag)                 // smooth the jitter (does NOT remove the cadence)
        gravityMag += 0.04f * (filtMag - gravityMag)             // slow tracker of the resting 1 g — adapts to holding angle
        val dyn = filtMag - gravityMag                           // dynamic (step) acceleration, gravity removed
        if (dyn > curMax) curMax = dyn
        if (dyn < curMin) curMin = dyn

        val slope = dyn - prevDyn
        // Step = a local PEAK of the dynamic acceleration that rises above an adaptive
        // threshold (tracks the walker's own peak, so it adapts to holding mode/cadence).
        val thr = (peakEma * 0.45f).coerceIn(STEP_MIN_THRESH, STEP_MAX_THRESH)
        val nowMs = System.currentTimeMillis()
        // A slope turning from positive to non-positive marks prevDyn as a local peak. The 300 ms
        // gap rejects double counts within one step.
        if (prevSlope > 0f && slope <= 0f
            && prevDyn > thr && nowMs - lastStepMs > MIN_STEP_INTERVAL_MS) {
            lastStepMs = nowMs
            steps += 1
            // The first detected peak seeds the average directly instead of being pulled toward 0.
            peakEma = if (peakEma == 0f) prevDyn else peakEma + 0.25f * (prevDyn - peakEma)
            // Weinberg stride length from this step's amplitude range
            val rng = (curMax - curMin).coerceAtLeast(0.01f)
            // For example, a range of 2 gives 0.41 × 2^0.25 ≈ 0.49 m. Tiny ranges clamp up to 0.45
            // m.
            val stride = (WEINBERG_K * rng.toDouble().pow(0.25)).coerceIn(0.45, 0.85)
            val h = Math.toRadians((headingMag + declinationDeg).toDouble())  // stride along TRUE north
            eastM += stride * sin(h)
            northM += stride * cos(h)
            // Restarting the range at the peak makes the next step's amplitude cover only its own
            // swing.
            curMax = dyn; curMin = dyn
        }
        prevSlope = slope
        prevDyn = dyn
    }

    companion object {
        private const val LP_ALPHA = 0.3f
        private const val STEP_MIN_THRESH = 0.65f
        private const val STEP_MAX_THRESH = 2.6f
        private const val MIN_STEP_INTERVAL_MS = 300L
        private const val WEINBERG_K = 0.41   // stride ≈ 0.41·(accel range)^(1/4)
    }
}
