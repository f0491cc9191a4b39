package xyz.obnorel.client.design

/** a point where a projected path crosses the horizon: its angle, the projected point, whether
 * the path enters there, and the index of the crossing segment. */
internal class HorizonCrossing(
    val angle: Double,
    val point: ProjectedPoint,
    val entry: Boolean,
    val segment: Int,
)
