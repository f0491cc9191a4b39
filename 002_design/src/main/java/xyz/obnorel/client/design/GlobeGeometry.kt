package xyz.obnorel.client.design

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private const val DEG = PI / 180.0

/**
 * Координаты узлов на глобусе по их именам. Узлы в одном городе делят одну точку.
 */
val NODE_LOCATIONS: Map<String, GeoPoint> = mapOf(
    "poland" to GeoPoint(52.2, 21.0),     // Warsaw
    "frankfurt2" to GeoPoint(50.1, 8.7),  // Frankfurt
    "germany" to GeoPoint(50.1, 8.7),     // Frankfurt
    "denmark" to GeoPoint(55.7, 12.6),    // Copenhagen
    "wl-entry" to GeoPoint(55.8, 37.6),   // Moscow
    "fra-exit" to GeoPoint(50.1, 8.7),    // Frankfurt
    "helsinki-master" to GeoPoint(60.2, 24.9), // Helsinki
)

/**
 * Ортографический поворот на сфере. yaw - поворот вокруг оси Y (глобус крутится), tilt -
 * наклон вокруг горизонтальной оси X. Сначала yaw, потом tilt.
 */
private fun viewVector(point: GeoPoint, yawDeg: Double, tiltDeg: Double): DoubleArray {
    val lat = point.lat * DEG
    val lon = (point.lon + yawDeg) * DEG
    val tilt = tiltDeg * DEG
    val cx = cos(lat) * sin(lon)
    val cy = sin(lat)
    val cz = cos(lat) * cos(lon)
    // This rotates about X by tilt, leaving x unchanged.
    val ty = cy * cos(tilt) - cz * sin(tilt)
    val tz = cy * sin(tilt) + cz * cos(tilt)
    return doubleArrayOf(cx, ty, tz)
}

/** Проекция точки в координаты экрана: ось Y смотрит вниз, z > 0 - передняя полусфера. */
fun project(point: GeoPoint, yawDeg: Double, tiltDeg: Double): ProjectedPoint {
    val v = viewVector(point, yawDeg, tiltDeg)
    // Screen Y grows downward, so the view's up component is negated.
    return ProjectedPoint(v[0], -v[1], v[2])
}

/**
 * Направление обхода кольца по знаку удвоенной площади в координатах lon/lat:
 * true, если внутренность лежит слева (обход против часовой).
 */
fun ringInteriorOnLeft(points: List<GeoPoint>): Boolean {
    var twiceArea = 0.0
    for (i in points.indices) {
        val a = points[i]
        val b = points[(i + 1) % points.size]
        twiceArea += a.lon * b.lat - b.lon * a.lat
    }
    // A zero area or an empty list gives false.
    return twiceArea > 0.0
}

private val EMPTY_RING = VisibleRing(emptyList(), emptyList())

/**
 * Обрезает кольцо полигона по видимой полусфере. Возвращает замкнутые контуры заливки
 * (видимые куски границы, соединённые дугами горизонта) и сами видимые куски границы.
 */
fun clipRingToFront(
    points: List<GeoPoint>,
    yawDeg: Double,
    tiltDeg: Double,
    interiorOnLeft: Boolean,
    horizonStepDeg: Double = 4.0,
): VisibleRing {
    // A closing duplicate of the first point is dropped, so five points that end where they start
    // give n = 4.
    val n = if (points.size > 1 && points.first() == points.last()) points.size - 1 else points.size
    if (n < 3) return EMPTY_RING
    val xs = DoubleArray(n)
    val ys = DoubleArray(n)
    val zs = DoubleArray(n)
    var visible = 0
    for (i in 0 until n) {
        val v = viewVector(points[i], yawDeg, tiltDeg)
        xs[i] = v[0]; ys[i] = v[1]; zs[i] = v[2]
        if (v[2] > 0.0) visible++
    }
    if (visible == 0) return EMPTY_RING
    if (visible == n) {
        val whole = List(n) { ProjectedPoint(xs[it], -ys[it], zs[it]) }
        // The fill contour stays open, while the boundary repeats its first point to close the
        // line.
        return VisibleRing(listOf(whole), listOf(whole + whole.first()))
    }
    // Стартуем с невидимой вершины: тогда каждый видимый кусок начинается со входа
    // из-за горизонта и заканчивается выходом за него.
    var anchor = 0
    // This loop ends because visible < n here, so at least one vertex has z <= 0.
    while (zs[anchor] > 0.0) anchor++
    val segments = ArrayList<ArrayList<ProjectedPoint>>()
    val entries = ArrayList<HorizonCrossing>()
    val exits = ArrayList<HorizonCrossing>()
    var current = ArrayList<ProjectedPoint>()
    for (step in 0 until n) {
        val i = (anchor + step) % n
        val j = (i + 1) % n
        val iFront = zs[i] > 0.0
        val jFront = zs[j] > 0.0
        if (!iFront && jFront) {
            val crossing = horizonCrossing(xs, ys, zs, i, j, entry = true, segment = segments.size)
            current = ArrayList()
            current.add(crossing.point)
            current.add(ProjectedPoint(xs[j], -ys[j], zs[j]))
            segments.add(current)
            entries.add(crossing)
        } else if (iFront && jFront) {
            current.add(ProjectedPoint(xs[j], -ys[j], zs[j]))
        } else if (iFront && !jFront) {
            // In this walk an exit always follows an entry, so the index is never -1 and exits[k]
            // pairs with segments[k].
            val crossing = horizonCrossing(xs, ys, zs, i, j, entry = false, segment = segments.size - 1)
            current.add(crossing.point)
            exits.add(crossing)
        }
    }
    // Entries and exits are searched together, so the horizon walk stops at the nearest crossing
    // of either kind.
    val crossings = entries + exits
    val stepRad = horizonStepDeg * DEG
    val fills = ArrayList<List<ProjectedPoint>>()
    val done = BooleanArray(segments.size)
    for (start in segments.indices) {
        if (done[start]) continue
        val loop = ArrayList<ProjectedPoint>()
        var cur = start
        var guard = 0
        while (true) {
            done[cur] = true
            val seg = segments[cur]
            loop.addAll(seg)
            val exit = exits[cur]
            val target = nextAlongHorizon(crossings, exit, interiorOnLeft)
            appendHorizonArc(loop, exit.angle, target.angle, interiorOnLeft, stepRad)
            // Идём дальше по следующему входу, пока не вернулись к началу или к уже пройденному куску.
            val back = target.entry && target.segment == start
            val again = target.entry && !done[target.segment]
            // The loop closes when it returns to its own start, or when the nearest crossing is an
            // exit or belongs to an already used segment.
            if (back || !again) break
            // This caps the chain at one pass per segment in case the crossings never lead back to
            // the start.
            if (++guard > segments.size) break
            cur = target.segment
        }
        fills.add(loop)
    }
    return VisibleRing(fills, segments)
}

private fun horizonCrossing(
    xs: DoubleArray, ys: DoubleArray, zs: DoubleArray,
    i: Int, j: Int, entry: Boolean, segment: Int,
): HorizonCrossing {
    // The z signs differ across the edge, so the divisor is nonzero and t lies in [0, 1]. For
    // example, z = -0.2 and 0.6 give t = 0.25.
    val t = zs[i] / (zs[i] - zs[j])
    var x = xs[i] + t * (xs[j] - xs[i])
    var y = ys[i] + t * (ys[j] - ys[i])
    val len = sqrt(x * x + y * y)
    // A crossing at the view centre has no direction, so angle 0 is used instead of NaN.
    if (len > 1e-12) { x /= len; y /= len } else { x = 1.0; y = 0.0 }
    // Точка пересечения, вытянутая на окружность горизонта (z = 0, экранная ось Y вниз).
    return HorizonCrossing(atan2(y, x), ProjectedPoint(x, -y, 0.0), entry, segment)
}

private fun arcDistance(from: Double, to: Double, ccw: Boolean): Double {
    val twoPi = 2.0 * PI
    // Kotlin % keeps the dividend's sign. For example, from = 3 and to = -3 counter-clockwise give
    // -6, which becomes 0.283 after adding 2π.
    var d = if (ccw) (to - from) % twoPi else (from - to) % twoPi
    if (d < 0.0) d += twoPi
    return d
}

// Ближайшее по дуге горизонта пересечение в направлении обхода; если других нет - само `from`.
private fun nextAlongHorizon(
    crossings: List<HorizonCrossing>, from: HorizonCrossing, ccw: Boolean,
): HorizonCrossing {
    var best: HorizonCrossing? = null
    var bestDistance = Double.MAX_VALUE
    for (c in crossings) {
        if (c === from) continue
        val d = arcDistance(from.angle, c.angle, ccw)
        if (d < bestDistance) { bestDistance = d; best = c }
    }
    return best ?: from
}

private fun appendHorizonArc(
    into: MutableList<ProjectedPoint>, fromAngle: Double, toAngle: Double, ccw: Boolean, stepRad: Double,
) {
    val length = arcDistance(fromAngle, toAngle, ccw)
    // Only inner arc points are added, and the endpoints come from the crossings. A 10° arc at 4°
    // steps gives ceil(2.5) = 3, so 2 points; a zero-length arc adds none.
    val steps = Math.ceil(length / stepRad).toInt()
    for (k in 1 until steps) {
        val a = if (ccw) fromAngle + length * k / steps else fromAngle - length * k / steps
        // cos по x, минус sin по экранному y (ось y вниз).
        into.add(ProjectedPoint(cos(a), -sin(a), 0.0))
    }
}

/** Сетка точек суши по WorldMask с широтным сжатием по cos(lat). */
fun landPoints(stepDegrees: Double = 1.5): List<GeoPoint> {
    val out = ArrayList<GeoPoint>(2048)
    var lat = -88.0
    while (lat <= 88.0) {
        val circ = cos(lat * DEG)
        // Fewer samples are taken toward the poles. At 60° with a 1.5° step, 240 * 0.5 = 120
        // points, 3° apart.
        val n = ((360.0 / stepDegrees) * circ).roundToInt()
        if (n > 0) {
            val step = 360.0 / n
            var lon = -180.0
            while (lon < 180.0) {
                if (WorldMask.isLand(lat, lon)) out.add(GeoPoint(lat, lon))
                lon += step
            }
        }
        lat += stepDegrees
    }
    return out
}

/**
 * Точки дуги большого круга по дуге единичной сферы. rise - доля высоты дуги поверх сферы.
 * Возвращает пары "точка, множитель высоты".
 */
fun greatCircle(
    from: GeoPoint,
    to: GeoPoint,
    steps: Int = 48,
    rise: Double = 0.18,
): List<Pair<GeoPoint, Double>> {
    require(steps > 1) { "дуга из одной точки не бывает" }
    val a = unit(from)
    val b = unit(to)
    // Rounding can push the dot product past ±1, where acos returns NaN.
    val dot = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]).coerceIn(-1.0, 1.0)
    val omega = acos(dot)
    return (0 until steps).map { i ->
        val t = i.toDouble() / (steps - 1)
        // Coincident endpoints make sin(omega) near zero, so the start point is repeated instead.
        val point = if (abs(omega) < 1e-6) from else {
            val s1 = sin((1 - t) * omega) / sin(omega)
            val s2 = sin(t * omega) / sin(omega)
            geo(a[0] * s1 + b[0] * s2, a[1] * s1 + b[1] * s2, a[2] * s1 + b[2] * s2)
        }
        // The height multiplier is 1 at both ends and 1 + rise mid-arc, which is 1.18 by default.
        point to (1.0 + rise * sin(t * PI))
    }
}

private fun unit(p: GeoPoint): DoubleArray {
    val lat = p.lat * DEG
    val lon = p.lon * DEG
    return doubleArrayOf(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon))
}

private fun geo(x: Double, y: Double, z: Double): GeoPoint {
    val length = sqrt(x * x + y * y + z * z)
    return GeoPoint(
        lat = asin((y / length).coerceIn(-1.0, 1.0)) / DEG,
        lon = atan2(x / length, z / length) / DEG,
    )
}

/** yaw, при котором точка смотрит в камеру. */
fun yawFacing(point: GeoPoint): Double = -point.lon
