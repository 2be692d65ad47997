package za.co.drarotec.rfshield.detection

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Directional source locator ("sweep-to-locate").
 *
 * Boundary points (user positions reported via [addBoundary]) are collected and, once three or
 * more are available, a circle is fitted through them. Its centre is taken as the estimated
 * source location and its radius as the search radius.
 *
 * ### Estimation method — algebraic Kåsa circle fit
 *   Solving x²+y² = Dx+Ey+F (linear 3×3 system) gives the best-fit circle in the least-squares
 *   sense.  It is exact for any three non-collinear points and has no iterative convergence
 *   issues.  When boundary points are nearly collinear the system is singular and the estimate
 *   is rejected rather than reported.
 *
 * All input coordinates are in GPS degrees. The class internally converts to local
 * Cartesian metres using a flat-Earth approximation anchored at the first fix.
 */
class SourceLocator {

    data class Estimate(
        val bearingTrueDeg: Float,   // bearing TO the source from the current position, 0=N 90=E
        val distanceM: Float,        // distance from current position to estimated centre
        val radiusM: Float,          // estimated search radius (circle radius)
        val fixes: Int,              // number of boundary points used
    )

    private data class P(val x: Double, val y: Double, val t: Long)

    private val pts = ArrayDeque<P>()
    private var refLat = Double.NaN
    private var refLng = Double.NaN

    // Minimum separation between stored boundary points so we don't cluster-duplicate.
    private val minSpacingM = 5.0
    // Cap stored points to bound memory and keep the fit local to the recent walk.
    private val maxPts = 14
    // Forget boundary points older than this.
    private val maxAgeMs = 5 * 60_000L

    fun reset() { pts.clear(); refLat = Double.NaN; refLng = Double.NaN }

    /** Flat-Earth metre conversion anchored at the first fix. */
    private fun toMetres(lat: Double, lng: Double): P {
        // Only the first call after construction or reset sets the anchor. Later points keep that
        // origin even once older points are pruned.
        if (refLat.isNaN()) { refLat = lat; refLng = lng }
        val cosLat = cos(Math.toRadians(refLat))
        return P(
            x = (lng - refLng) * (111_320.0 * cosLat),
            y = (lat - refLat) * 111_320.0,
            t = 0L  // age not tracked here; see addBoundary
        )
    }

    /** Add a new boundary point from a dip event.
     *
     * @param lat  latitude of the user's position when the dip was detected, or null if unknown.
     * @param lng  longitude, or null if unknown.
     * @param now  epoch ms used for age pruning.
     */
    fun addBoundary(lat: Double?, lng: Double?, now: Long) {
        if (lat == null || lng == null) return
        // Prune stale entries before adding.
        while (pts.isNotEmpty() && now - pts.first().t > maxAgeMs) pts.removeFirst()
        val m = toMetres(lat, lng)
        // Skip if the new point is too close to any stored boundary point.
        if (pts.any { hypot(it.x - m.x, it.y - m.y) < minSpacingM }) return
        pts.addLast(P(m.x, m.y, now))
        // When full, the oldest point is dropped first.
        while (pts.size > maxPts) pts.removeFirst()
    }

    /**
     * Estimate the source bearing and distance.
     *
     * Returns null when:
     * - fewer than 3 boundary points are available (underdetermined)
     * - the current position is unknown
     * - the boundary points are nearly collinear (cannot infer a circle)
     * - the estimated radius < 2 m (too tight to be meaningful) or > 500 m (not local)
     *
     * @param curLat/curLng  user's current GPS fix, or null if unavailable.
     */
    fun estimate(curLat: Double?, curLng: Double?, now: Long): Estimate? {
        while (pts.isNotEmpty() && now - pts.first().t > maxAgeMs) pts.removeFirst()
        if (pts.size < 3 || curLat == null || curLng == null) return null
        val c = fitCircle() ?: return null
        val (cx, cy, r) = c
        if (r < 2.0 || r > 500.0) return null
        val u = toMetres(curLat, curLng)
        val dx = cx - u.x   // metres east
        val dy = cy - u.y   // metres north
        // Passing east as the first argument to atan2 gives a compass bearing. For example, dx=10,
        // dy=0 gives 90; dx=−10, dy=0 gives −90, which becomes 270.
        val bearing = Math.toDegrees(atan2(dx, dy)).toFloat()   // true bearing: 0=N, 90=E
        val bearingNorm = if (bearing < 0f) bearing + 360f else bearing
        return Estimate(
            bearingTrueDeg = bearingNorm,
            distanceM = hypot(dx, dy).toFloat(),
            radiusM = r.toFloat(),
            fixes = pts.size,
        )
    }

    // ── Kåsa circle fit ────────────────────────────────────────────────────────
    //
    // Minimise Σ (xi²+yi²−Dxi−Eyi−F)² → 3×3 linear system via normal equations.
    // Returns (cx, cy, radius) or null when the system is singular (collinear points).

    private fun fitCircle(): Triple<Double, Double, Double>? {
        val n = pts.size.toDouble()
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        var sxz = 0.0; var syz = 0.0; var sz = 0.0
        for (p in pts) {
            val z = p.x * p.x + p.y * p.y
            sx += p.x; sy += p.y; sxx += p.x * p.x; syy += p.y * p.y; sxy += p.x * p.y
            sxz += p.x * z; syz += p.y * z; sz += z
        }
        // Solve [sxx sxy sx; sxy syy sy; sx sy n] · [D E F] = [sxz syz sz]
        val m = arrayOf(
            doubleArrayOf(sxx, sxy, sx),
            doubleArrayOf(sxy, syy, sy),
            doubleArrayOf(sx,  sy,  n),
        )
        val rhs = doubleArrayOf(sxz, syz, sz)
        val sol = solve3(m, rhs) ?: return null
        // From x²+y² = Dx+Ey+F, the centre is (D/2, E/2). For example, centre (10,0) with radius 5
        // gives D=20, E=0, F=−75, so cx=10 and r²=−75+100=25.
        val cx = sol[0] / 2.0
        val cy = sol[1] / 2.0
        val radiusSq = sol[2] + cx * cx + cy * cy
        // A non-positive r² means no real circle passes through the points.
        if (radiusSq <= 0.0) return null
        return Triple(cx, cy, sqrt(radiusSq))
    }

    /** Gaussian elimination for a 3×3 linear system. Returns null on singular matrix. */
    private fun solve3(m: Array<DoubleArray>, r: DoubleArray): DoubleArray? {
        // The solver works on an augmented copy, so the caller's matrix and right-hand side stay
        // unchanged.
        val aug = Array(3) { i -> DoubleArray(4) { j -> if (j < 3) m[i][j] else r[i] } }
        for (col in 0 until 3) {
            var pivot = col
            for (row in col + 1 until 3) if (abs(aug[row][col]) > abs(aug[pivot][col])) pivot = row
            // Pivots below 1e-6 count as singular, which is how nearly collinear boundary points
            // end up rejected.
            if (abs(aug[pivot][col]) < 1e-6) return null
            val tmp = aug[col]; aug[col] = aug[pivot]; aug[pivot] = tmp
            for (row in 0 until 3) {
                if (row == col) continue
                val f = aug[row][col] / aug[col][col]
                for (j in col until 4) aug[row][j] -= f * aug[col][j]
            }
        }
        // Every column was cleared above and below its pivot, so the matrix is diagonal and each
        // unknown is its row's right side over its diagonal.
        return doubleArrayOf(aug[0][3] / aug[0][0], aug[1][3] / aug[1][1], aug[2][3] / aug[2][2])
    }
}
