package xyz.obnorel.client.design

/** A point on screen: x, y with y pointing down, and its view [depth]; depth > 0 is the front. */
data class ProjectedPoint(val x: Double, val y: Double, val depth: Double) {
    val visible: Boolean get() = depth > 0.0
}
