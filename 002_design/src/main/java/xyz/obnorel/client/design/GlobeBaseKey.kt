/*
 * Identifies one cached drawing. The centre defaults to the integer midpoint, so a width of 301
 * gives a centreX of 150.
 */
package xyz.obnorel.client.design

data class GlobeBaseKey(
    val width: Int,
    val height: Int,
    val yawCentiDeg: Long,
    val state: GlobeState,
    val zoomMilli: Int = 1000,
    val centreX: Int = width / 2,
    val centreY: Int = height / 2,
    val activeCenti: Int = 100,
    val connectedCenti: Int = 100,
    val vignetteCenti: Int = 0,
)
