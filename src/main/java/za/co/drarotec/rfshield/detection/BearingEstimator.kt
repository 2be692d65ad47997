package za.co.drarotec.rfshield.detection

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Drift-free, sign-free direction-of-origin estimator.
 *
 * Idea: the under-dome jammer looks like a radiating hotspot, so signal intensity
 * roughly follows  I(p) ≈ a + b·x + c·y  (x = east, y = north of the phone). Fit a
 * 2-D plane to (position, RSSI) samples gathered while the user WALKS. The gradient
 * vector (b, c) points toward increasing RSSI — i.e. toward the source. No compass /
 * side-ambiguity / magnetometer is needed, and it never depends on absolute dBm
 * (only on the spatial *variation*, which is what a jammer creates).
 */
class BearingEstimator {

    data class Result(
        /** True-north bearing (deg) toward the source, or null if not yet solvable. */
        val bearingTrueDeg: Float?,
        /** 0..1 confidence. */
        val confidence: Float,
        /** One short human-readable coaching line for the overlay. */
        val info: String
    )

    private data class Sample(val x: Double, val y: Double, val v: Double)
    private val samples = ArrayDeque<Sample>()
    private var lastX = Double.NaN
    private var lastY = Double.NaN
    private var pathLen = 0.0

    /** tuning */
    private val gradConfidenceScale = 60.0   // gradient-to-confidence scale — a larger value gives
                                             //                 confidence sooner
    private val minFitR2 = 0.24              // planar-fit fraction for confidence (lenient)
    private val staleMs = 3500L              // solve the bearing only if we moved this recently —
                                             //  otherwise it's a stale value presented as live
    private var lastMoveMs = 0L

    fun reset() { samples.clear(); lastX = Double.NaN; lastY = Double.NaN; pathLen = 0.0; lastMoveMs = 0L }

    /**
     * @param eastM/northM  phone position in metres (null if no position yet)
     * @param intensity     current smoothed RSSI-equivalent reading.
     */
    fun update(eastM: Double?, northM: Double?, intensity: Float): Result {
        if (eastM == null || northM == null)
            return Result(null, 0f, "position needed for direction")

        // Path length counts every position update, including moves below the 0.8 m sampling step.
        // It only returns to zero on reset().
        if (!lastX.isNaN()) pathLen += hypot(eastM - lastX, northM - lastY)
        lastX = eastM; lastY = northM

        // gather samples only when we actually moved a bit (avoid clustering)
        if (samples.isEmpty() || hypot(eastM - samples.last().x, northM - samples.last().y) > 0.8) {
            samples.addLast(Sample(eastM, northM, intensity.toDouble()))
            // Only the newest 25 samples are kept, so the fit follows the recent walk.
            while (samples.size > 25) samples.removeFirst()
            // This is set only when a sample is added. Jitter under 0.8 m therefore counts as
            // standing still and ages toward staleMs.
            lastMoveMs = System.currentTimeMillis()
        }
        if (samples.size < 5 || pathLen < 6.0)
            return Result(null, 0f, "walk a few metres to lock bearing")

        // Only analyse a RECENT, moving walk. While standing still the bearing must NOT
        // update — otherwise a stale-but-coherent gradient paints a confident heading
        // onto a position the user is no longer in.
        val now = System.currentTimeMillis()
        if (now - lastMoveMs > staleMs)
            return Result(null, 0f, "stopped, walk a few steps to update the bearing")

        val fit = fitPlane() ?: return Result(null, 0f, "change direction (walk an L) to lock")
        val gx = fit.a; val gy = fit.b; val r2 = fit.r2
        val gmag = hypot(gx, gy)
        if (gmag < 1e-4) return Result(null, 0f, "no clear gradient, move around")

        if (r2 < minFitR2) return Result(null, 0f, "refining, keep moving (sweep an L)")

        // bearing of the gradient = direction of increasing signal = direction to source
        var brg = Math.toDegrees(atan2(gx, gy)).toFloat()   // atan2(east, north)
        if (brg < 0) brg += 360f

        // The gradient is in intensity units per metre. For example, 0.01 × 60 = 0.6. The value
        // saturates at 1 once the gradient reaches about 0.0167.
        val mag = (gmag * gradConfidenceScale).coerceIn(0.0, 1.0)
        // For example, r² 0.5 × mag 0.6 = 0.3 confidence, which is still "refining".
        val conf = (r2 * mag).coerceIn(0.0, 1.0).toFloat()
        val info = if (conf > 0.5f) "bearing locked" else "refining, keep moving"
        return Result(brg, conf, info)
    }

    private data class Plane(val a: Double, val b: Double, val c: Double, val r2: Double)

    /** Least-squares fit  v = a·x + b·y + c  via the 3x3 normal equations. */
    private fun fitPlane(): Plane? {
        var sx = 0.0; var sy = 0.0; var sv = 0.0
        var sxx = 0.0; var syy = 0.0; var sxy = 0.0; var sxv = 0.0; var syv = 0.0
        val n = samples.size.toDouble()
        for (s in samples) {
            sx += s.x; sy += s.y; sv += s.v
            sxx += s.x * s.x; syy += s.y * s.y; sxy += s.x * s.y
            sxv += s.x * s.v; syv += s.y * s.v
        }
        val a = solve3(arrayOf(
            doubleArrayOf(sxx, sxy, sx),
            doubleArrayOf(sxy, syy, sy),
            doubleArrayOf(sx, sy, n)
        ), doubleArrayOf(sxv, syv, sv)) ?: return null
        /**
         * Here a and b are the east and north slopes, i.e. the gradient, and c is the intercept.
         */
        val (ga, gb, gc) = a
        // goodness of fit
        val mean = sv / n
        var ssRes = 0.0; var ssTot = 0.0
        for (s in samples) {
            val pred = ga * s.x + gb * s.y + gc
            ssRes += (s.v - pred) * (s.v - pred)
            ssTot += (s.v - mean) * (s.v - mean)
        }
        // No meaningful intensity variation (mean ≈ all samples): the plane is ~constant,
        // so there is no direction of increase → r² = 0, NOT a bogus 1.0 fit. Guards the
        // degenerate constant-reading case where ssTot≈0 would otherwise read as a perfect fit.
        val r2 = if (ssTot < 1e-9) 0.0 else (1.0 - ssRes / ssTot).coerceIn(0.0, 1.0)
        return Plane(ga, gb, gc, r2)
    }

    /** Tiny Gaussian elimination for a 3x3 system. */
    private fun solve3(m: Array<DoubleArray>, rhs: DoubleArray): DoubleArray? {
        val a = Array(3) { i -> doubleArrayOf(m[i][0], m[i][1], m[i][2], rhs[i]) }
        for (col in 0..2) {
            // pivot
            var piv = col
            for (r in col + 1..2) if (abs(a[r][col]) > abs(a[piv][col])) piv = r
            // A near-zero pivot means the system cannot be solved. This happens when all samples
            // lie on one straight line, because then x and y are dependent. The null result
            // becomes the "walk an L" hint.
            if (abs(a[piv][col]) < 1e-9) return null     // singular (e.g. no lateral spread)
            val t = a[col]; a[col] = a[piv]; a[piv] = t
            for (r in 0..2) if (r != col) {
                val f = a[r][col] / a[col][col]
                for (k in col..3) a[r][k] -= f * a[col][k]
            }
        }
        // Each column is cleared above and below its pivot, leaving the matrix diagonal, so each
        // unknown is just its right-hand side divided by the diagonal entry.
        return doubleArrayOf(a[0][3] / a[0][0], a[1][3] / a[1][1], a[2][3] / a[2][2])
    }
}
