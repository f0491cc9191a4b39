package xyz.obnorel.client.design

import kotlin.math.abs

/**
 * Coarse land/water classifier built from lat/lon boxes: a point is land when it
 * falls inside a continental box and inside none of the water exclusions.
 * It is not an accurate coastline.
 */
object WorldMask {

    /**
     * Bounds are in degrees, with south <= north and west <= east. No box wraps the antimeridian,
     * so each one is a plain range test.
     */
    private data class Box(val south: Double, val north: Double, val west: Double, val east: Double)

    /** Rough continental bounds (lat/lon). */
    private val LAND: List<Box> = listOf(
        // North America
        Box(60.0, 72.0, -168.0, -60.0), Box(50.0, 60.0, -168.0, -56.0), Box(43.0, 50.0, -128.0, -60.0),
        Box(33.0, 43.0, -124.0, -74.0), Box(25.0, 33.0, -118.0, -79.0), Box(16.0, 25.0, -110.0, -86.0),
        Box(7.0, 16.0, -95.0, -77.0),
        // Greenland
        Box(60.0, 83.0, -73.0, -20.0),
        // South America
        Box(0.0, 12.0, -80.0, -60.0), Box(-10.0, 0.0, -80.0, -35.0),
        Box(-20.0, -10.0, -74.0, -35.0), Box(-30.0, -20.0, -71.0, -40.0), Box(-40.0, -30.0, -73.0, -53.0),
        Box(-56.0, -40.0, -75.0, -62.0),
        // Africa
        Box(30.0, 37.0, -9.0, 32.0), Box(20.0, 30.0, -17.0, 35.0), Box(10.0, 20.0, -17.0, 48.0),
        Box(0.0, 10.0, -8.0, 48.0), Box(-10.0, 0.0, 9.0, 41.0), Box(-20.0, -10.0, 11.0, 40.0),
        Box(-30.0, -20.0, 12.0, 35.0), Box(-35.0, -30.0, 16.0, 33.0), Box(-26.0, -12.0, 43.0, 50.0),
        // Europe and northern Asia
        Box(36.0, 60.0, -10.0, 30.0), Box(55.0, 71.0, 4.0, 60.0), Box(50.0, 71.0, 60.0, 180.0),
        Box(40.0, 55.0, 25.0, 140.0),
        // Asia
        Box(30.0, 42.0, 26.0, 62.0), Box(12.0, 32.0, 34.0, 60.0), Box(8.0, 36.0, 68.0, 90.0),
        Box(20.0, 42.0, 95.0, 124.0), Box(30.0, 46.0, 128.0, 146.0), Box(-10.0, 22.0, 95.0, 141.0),
        // Oceania
        Box(-44.0, -10.0, 113.0, 154.0), Box(-47.0, -34.0, 166.0, 179.0),
        // Antarctica
        Box(-90.0, -63.0, -180.0, 180.0),
    )

    /** Water bodies carved out of the continental boxes. */
    private val WATER: List<Box> = listOf(
        // Black Sea
        Box(41.0, 47.0, 28.0, 42.0),
        // Mediterranean
        Box(34.0, 39.0, -5.0, 28.0),
        // Red Sea
        Box(12.0, 30.0, 32.0, 44.0),
        // Persian Gulf + Gulf of Oman
        Box(23.0, 30.0, 48.0, 57.0),
        // Baltic
        Box(54.0, 62.0, 14.0, 26.0),
        // North Sea
        Box(52.0, 60.0, -3.0, 8.0),
        // Gulf of Mexico
        Box(20.0, 31.0, -98.0, -81.0),
        // Hudson Bay
        Box(52.0, 68.0, -95.0, -78.0),
        // Java Sea
        Box(-8.0, 8.0, 100.0, 118.0),
        Box(-20.0, -8.0, 128.0, 145.0),
        Box(-5.0, 12.0, -82.0, -62.0),
        Box(46.0, 60.0, -140.0, -122.0),
    )

    /**
     * All edges are inclusive, so a point on a shared edge counts as inside both boxes.
     */
    private fun inBox(b: Box, lat: Double, lon: Double): Boolean =
        lat >= b.south && lat <= b.north && lon >= b.west && lon <= b.east

    fun isLand(latDeg: Double, lonDeg: Double): Boolean {
        // Only longitude is folded. A latitude beyond ±90, or NaN, matches no box and reads as
        // water.
        val lon = normalizeLongitude(lonDeg)
        // Water takes precedence: a point inside any exclusion is water even when a land box also
        // covers it.
        if (WATER.any { inBox(it, latDeg, lon) }) return false
        return LAND.any { inBox(it, latDeg, lon) }
    }

    /** Folds any longitude into `[-180, 180]`. */
    fun normalizeLongitude(lonDeg: Double): Double {
        var lo = lonDeg
        // For example, 370 becomes 10 and -190 becomes 170. Exactly 180 and -180 are left as they
        // are.
        while (lo > 180.0) lo -= 360.0
        while (lo < -180.0) lo += 360.0
        // Near-zero residue and -0.0 come back as 0.0, so -1e-12 returns 0.0.
        return if (abs(lo) < 1e-9) 0.0 else lo
    }
}
