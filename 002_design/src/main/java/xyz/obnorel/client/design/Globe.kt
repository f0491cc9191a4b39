/*
 * Draws an animated globe with coastlines, a graticule, an optional route arc between an origin
 * and a node, markers and name labels. Globe runs a frame loop that advances an elapsed clock,
 * which globePhases turns into spin, pulse and spark values. Known endpoints turn the spin toward
 * a facing yaw, and the connected state zooms toward the route midpoint while a vignette darkens
 * the edges. The base layers are drawn into a bitmap from baseCache, keyed by globeBaseKey, or
 * drawn directly when the key is null. The arc, markers and scanner are drawn on top each frame,
 * and the labels are composed in screen space beside the visible markers.
 */
package xyz.obnorel.client.design

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.round as rint

/**
 * Zoom used once connected with a known route; it is also the top of the 0..1 zoom progress used
 * by the vignette and the frame shift.
 */
const val GLOBE_ZOOM_CONNECTED = 1.55f

const val GLOBE_ZOOM_MILLIS = 1300

/**
 * Duration of both the active and connected tone tweens.
 */
internal const val GLOBE_TONE_MILLIS = 700

internal const val VIGNETTE_ZOOM_START = 0f

/**
 * With a start of 0 and full at 0.2, the vignette reaches full strength at zoom 1 + 0.2 × 0.55 =
 * 1.11, well before the zoom settles.
 */
internal const val VIGNETTE_ZOOM_FULL_AT = 0.2f

/**
 * Fraction of the half-size that stays fully clear; the fade fills the outer 42%.
 */
internal const val VIGNETTE_CLEAR_FRACTION = 0.58f

/**
 * Number of fade steps; the stop array holds one more entry than this.
 */
internal const val VIGNETTE_STOPS = 8

/**
 * Maps zoom to 0..1 progress toward GLOBE_ZOOM_CONNECTED, then rescales that into the vignette
 * window. Example: zoom 1.055 gives t = 0.055 / 0.55 = 0.1, then 0.1 / 0.2 = 0.5. Zoom of 1 or
 * less gives 0, and 1.11 or more gives 1.
 */
internal fun vignetteStrengthFor(zoom: Float): Float {
    val t = ((zoom - 1f) / (GLOBE_ZOOM_CONNECTED - 1f)).coerceIn(0f, 1f)
    return ((t - VIGNETTE_ZOOM_START) / (VIGNETTE_ZOOM_FULL_AT - VIGNETTE_ZOOM_START)).coerceIn(0f, 1f)
}

/**
 * Scales the radius by zoom and moves the centre against the projected midpoint, so that point
 * drifts toward the box centre. At full progress it lands exactly there. Example: mid.x 0.2 with
 * radius 155 shifts by 31 px, and the midpoint's screen x is centre − 31 + 0.2 × 155 = centre.
 */
internal fun zoomedFrame(centre: Offset, baseRadius: Float, zoom: Float, mid: ProjectedPoint?): GlobeFrame {
    val radius = baseRadius * zoom
    // At zoom 1 or below, or without a midpoint, the frame is only scaled, never shifted.
    if (mid != null && !(zoom <= 1f)) {
        val fade = ((zoom - 1f) / (GLOBE_ZOOM_CONNECTED - 1f)).coerceIn(0f, 1f)
        val shift = Offset((mid.x * radius).toFloat() * fade, (mid.y * radius).toFloat() * fade)
        return GlobeFrame(centre - shift, radius)
    }
    return GlobeFrame(centre, radius)
}

/**
 * Renders the globe for state. When animate is false, the clock stops and pulse and spark hold
 * fixed values. arcProgress sets how much of the route arc is drawn.
 */
@Composable
fun Globe(
    state: GlobeState,
    modifier: Modifier = Modifier,
    origin: GeoPoint? = null,
    node: GeoPoint? = null,
    arcProgress: Float = 1f,
    animate: Boolean = true,
    originLabel: String? = null,
    originFlag: String? = null,
    nodeLabel: String? = null,
    nodeFlag: String? = null,
) {
    // Coast rings and graticule lines are built once per composition and reused on every draw.
    val coast = remember { coastRings() }
    val baseCache = remember { GlobeBaseCache() }
    val graticule = remember { graticuleLines() }

    // Elapsed time survives toggles of animate, so the spin resumes where it stopped.
    val elapsed = remember { mutableLongStateOf(0L) }
    // Written by the SideEffect below after composition and read by the frame loop on each frame.
    val tickInterval = remember { mutableLongStateOf(GLOBE_FRAME_MILLIS) }
    // Restarts whenever animate changes. base captures the prior elapsed value, so the clock
    // continues from it instead of jumping back to zero.
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        val base = elapsed.longValue
        val start = withInfiniteAnimationFrameMillis { it }
        var lastTick = start
        while (true) {
            val now = withInfiniteAnimationFrameMillis { it }
            // Frames that arrive before the interval has passed write no state, so they cause no
            // recomposition.
            if (globeShouldTick(lastTick, now, tickInterval.longValue)) {
                lastTick = now
                elapsed.longValue = base + (now - start)
            }
        }
    }
    val phases = globePhases(elapsed.longValue)
    // With animation off, the free spin is 0 and only held facings turn the globe.
    val spin = if (animate) phases.spin else 0f
    val pulse = if (animate) phases.pulse else 0.5f
    val spark = if (animate) phases.spark else 0.25f

    // With both endpoints, faces the yawFacing of the route midpoint: the latitudes are averaged
    // and the longitude comes from midLon. With only a node, faces the node; otherwise there is no
    // facing.
    val facing = remember(origin, node) {
        when {
            node != null && origin != null -> yawFacing(
                GeoPoint((node.lat + origin.lat) / 2.0, midLon(origin.lon, node.lon)),
            )
            node != null -> yawFacing(node)
            else -> null
        }
    }
    // Eases from 0 to 1 over 1400 ms when a facing appears, and back to 0 when it goes.
    val hold by animateFloatAsState(
        targetValue = if (facing != null) 1f else 0f,
        animationSpec = tween(1400, easing = FastOutSlowInEasing),
        label = "hold",
    )
    // GlobeMemo is remembered across recompositions; its fields are written during composition
    // below.
    val memo = remember { GlobeMemo() }
    if (facing != null) {
        memo.heldFacing = facing
        memo.holding = true
    } else if (memo.holding) {
        memo.spinBase = (memo.heldFacing ?: spin.toDouble()) - spin
        memo.holding = false
    }
    val freeYaw = spin + memo.spinBase
    // After the facing clears, anchor keeps the last held facing, so the hold can ease back down
    // from it.
    val anchor = facing ?: memo.heldFacing
    // Below a hold of 0.0005, blending is skipped and the pure free spin is used.
    val yaw = if (anchor != null && hold > 0.0005f) blendYaw(freeYaw, anchor, hold) else freeYaw

    val active by animateFloatAsState(
        if (state == GlobeState.IDLE) 0f else 1f,
        tween(GLOBE_TONE_MILLIS, easing = FastOutSlowInEasing),
        label = "active",
    )
    val connected by animateFloatAsState(
        if (state == GlobeState.CONNECTED) 1f else 0f,
        tween(GLOBE_TONE_MILLIS, easing = FastOutSlowInEasing),
        label = "connected",
    )

    // True only when both tone animations sit within 0.001 of their state targets.
    val toneSettled = abs(active - if (state == GlobeState.IDLE) 0f else 1f) < 0.001f &&
        abs(connected - if (state == GlobeState.CONNECTED) 1f else 0f) < 0.001f

    // Computed the same way as the facing input, but only when both endpoints exist.
    val routeMid = remember(origin, node) {
        if (origin != null && node != null) GeoPoint((node.lat + origin.lat) / 2.0, midLon(origin.lon, node.lon)) else null
    }
    // Zooms in only when connected, with a route, and after the turn toward it is at least 97%
    // done.
    val zoomTarget = if (state == GlobeState.CONNECTED && routeMid != null && hold >= 0.97f) GLOBE_ZOOM_CONNECTED else 1f
    val zoom by animateFloatAsState(
        targetValue = zoomTarget,
        animationSpec = tween(GLOBE_ZOOM_MILLIS, easing = FastOutSlowInEasing),
        label = "zoom",
    )
    val zoomSettled = abs(zoom - zoomTarget) < 0.001f

    val vignette = vignetteStrengthFor(zoom)

    // Held on a facing with every animation settled; this switches globeBaseKey to its coarse
    // steps.
    val static = facing != null && hold >= 0.999f && zoomSettled && toneSettled

    val holdSettled = abs(hold - if (facing != null) 1f else 0f) < 0.001f
    val transitioning = !holdSettled || !zoomSettled || !toneSettled
    // Static and transitioning both pick the 16 ms interval; only a free spin with everything
    // settled uses 32 ms.
    SideEffect {
        tickInterval.longValue = when {
            static -> GLOBE_FRAME_MILLIS_STILL
            transitioning -> GLOBE_FRAME_MILLIS_STILL
            else -> GLOBE_FRAME_MILLIS
        }
    }

    // Fixed camera tilt.
    val tilt = 16.0
    // Projects the current route midpoint and remembers it. Without a route, the last midpoint is
    // kept only while zoom is still above 1.001, so the frame keeps its shift during zoom-out;
    // otherwise it is null.
    val midProjected = routeMid?.let { project(it, yaw, tilt) }?.also { memo.lastMid = it }
        ?: memo.lastMid.takeIf { zoom > 1.001f }

    BoxWithConstraints(modifier) {
        val localDensity = LocalDensity.current
        val boxW = with(localDensity) { maxWidth.toPx() }
        val boxH = with(localDensity) { maxHeight.toPx() }
        // The globe diameter is 88% of the shorter side before zoom. The Canvas repeats this
        // formula with its own size, so the labels line up with the drawn markers when the canvas
        // fills the box.
        val frame = zoomedFrame(Offset(boxW / 2f, boxH / 2f), min(boxW, boxH) / 2f * 0.88f, zoom, midProjected)
        val radiusPx = frame.radius
        val centrePx = frame.centre

        Canvas(Modifier.fillMaxSize().clipToBounds()) {
            val f = zoomedFrame(
                Offset(size.width / 2f, size.height / 2f),
                min(size.width, size.height) / 2f * 0.88f,
                zoom,
                midProjected,
            )
            val radius = f.radius
            val centre = f.centre
            // The key covers every input that changes the base layers; it is null for an empty
            // canvas, which then draws directly.
            val baseKey = globeBaseKey(
                size.width.toInt(), size.height.toInt(), yaw, state, static, zoom, centre, active, connected, vignette,
            )
            if (baseKey != null) {
                val bitmap = baseCache.bitmapFor(baseKey, density, layoutDirection) {
                    drawGlobeBase(coast, graticule, centre, radius, yaw, tilt, active, connected)
                    drawVignette(vignette)
                }
                // The cached bitmap already includes the vignette, so only the arc and markers are
                // drawn live over it.
                drawImage(bitmap)
            } else {
                drawGlobeBase(coast, graticule, centre, radius, yaw, tilt, active, connected)
                drawVignette(vignette)
            }
            // The route arc needs both endpoints.
            if (origin != null && node != null) {
                drawRay(origin, node, centre, radius, yaw, tilt, arcProgress, state, spark)
            }
            // The origin marker is drawn after the node marker, so it sits on top where they
            // overlap.
            node?.let { drawNodeMarker(it, centre, radius, yaw, tilt, pulse, state, active, connected) }
            origin?.let { drawOriginMarker(it, centre, radius, yaw, tilt, active) }
            // The scanner appears only while connecting with an origin but no node yet.
            if (state == GlobeState.CONNECTING && node == null && origin != null) {
                drawSearching(origin, centre, radius, yaw, tilt, pulse)
            }
        }

        // Name labels sit in screen space beside the visible markers,
        // pushed away from the other endpoint.
        val nodeAt = node?.let { project(it, yaw, tilt) }?.takeIf { it.visible }
            ?.let { markerOffset(it, centrePx, radiusPx) }
        val originAt = origin?.let { project(it, yaw, tilt) }?.takeIf { it.visible }
            ?.let { markerOffset(it, centrePx, radiusPx) }
        // A label needs a visible marker and label text. The other endpoint's position, or null
        // when it is hidden, sets which way the label is pushed.
        if (nodeAt != null && nodeLabel != null) {
            PointLabel(
                flag = nodeFlag,
                text = nodeLabel,
                anchor = labelAnchor(nodeAt, originAt, centrePx, radiusPx),
                strong = state == GlobeState.CONNECTED,
            )
        }
        if (originAt != null && originLabel != null) {
            PointLabel(
                flag = originFlag,
                text = originLabel,
                anchor = labelAnchor(originAt, nodeAt, centrePx, radiusPx),
                strong = false,
            )
        }
    }
}

/**
 * Projected x and y are multiplied by the radius and added to the centre to give pixel
 * coordinates.
 */
internal fun markerOffset(p: ProjectedPoint, centre: Offset, radius: Float) =
    Offset(centre.x + (p.x * radius).toFloat(), centre.y + (p.y * radius).toFloat())

/**
 * The gap is 6% of the radius. Without another endpoint, a marker right of the centre gets a pill
 * that extends leftward, ending gap px left of the marker; a marker at or left of the centre gets
 * one extending right.
 */
internal fun labelAnchor(
    at: Offset,
    other: Offset?,
    centre: Offset,
    radius: Float,
): LabelAnchor {
    val gap = radius * 0.06f
    if (other == null) {
        val left = at.x > centre.x
        return LabelAnchor(Offset(if (left) at.x - gap else at.x + gap, at.y), left)
    }
    // Pushes the anchor along the unit vector from the other endpoint to this one. Example: at
    // (100,50) and other (40,50) give ux 1, so the anchor is gap px to the right and the pill
    // extends right.
    val fx = at.x - other.x
    val fy = at.y - other.y
    val d = hypot(fx, fy)
    if (d > 0.5f) {
        val ux = fx / d
        val uy = fy / d
        return LabelAnchor(Offset(at.x + ux * gap, at.y + uy * gap), ux < 0f)
    }
    // Endpoints within half a pixel of each other fall back to a rightward pill.
    return LabelAnchor(Offset(at.x + gap, at.y), false)
}

/**
 * A flag-and-name pill placed at [anchor]; [strong] uses brighter, bolder text.
 */
@Composable
private fun PointLabel(
    flag: String?,
    text: String,
    anchor: LabelAnchor,
    strong: Boolean,
) {
    // The custom layout keeps the pill's own size but places it relative to the anchor. Its right
    // edge sits at the anchor when extendsLeft is set, otherwise its left edge does, and it is
    // centred vertically on the anchor's y.
    Row(
        Modifier
            .layout { measurable, constraints ->
                val p = measurable.measure(constraints)
                layout(p.width, p.height) {
                    val x = if (anchor.extendsLeft) anchor.at.x.toInt() - p.width else anchor.at.x.toInt()
                    p.placeRelative(x, anchor.at.y.toInt() - p.height / 2)
                }
            }
            .background(
                Palette.groundDeep.copy(alpha = 0.78f),
                RoundedCornerShape(9.dp),
            )
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Flag(flag, size = 13.dp)
        Spacer(Modifier.width(5.dp))
        Text(
            text = text,
            color = if (strong) Palette.ink else Palette.inkMuted,
            fontSize = 11.5.sp,
            fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/**
 * Rounds every input to an integer so nearly equal frames produce equal keys and can reuse the
 * cached bitmap. While moving, yaw steps by 0.00001°; while static, by 0.01°. Example: yaw
 * 12.345678 keys to 1234568 while moving, but 1235 while static. The centre steps by 1 px when
 * static.
 */
internal fun globeBaseKey(
    width: Int,
    height: Int,
    yaw: Double,
    state: GlobeState,
    static: Boolean,
    zoom: Float = 1f,
    centre: Offset = Offset(width / 2f, height / 2f),
    active: Float = 1f,
    connected: Float = 1f,
    vignette: Float = 0f,
): GlobeBaseKey? {
    // Null signals an empty canvas, and the caller then draws without the cache.
    if (width <= 0 || height <= 0) return null
    // A held view keys on coarser steps, so small changes reuse the cached base.
    val precision = if (static) 1.0 else 1000.0
    return GlobeBaseKey(
        width,
        height,
        rint(yaw * 100.0 * precision).toLong(),
        state,
        rint(zoom * 1000f * precision).toInt(),
        rint(centre.x * precision).toInt(),
        rint(centre.y * precision).toInt(),
        rint(active * 100f * precision).toInt(),
        rint(connected * 100f * precision).toInt(),
        rint(vignette * 100f * precision).toInt(),
    )
}

// Darkens the edges with the page ground colour as the view zooms in.
private fun DrawScope.drawVignette(strength: Float) {
    // Does nothing at near-zero strength or when the canvas is too small to matter.
    if (strength <= 0.001f) return
    val w = size.width
    val h = size.height
    val r = min(w, h) / 2f
    if (r <= 1f) return
    val page = Palette.ground
    // Stop i sits at 0.58 + 0.42 × i/8, with alpha equal to smoothstep(i/8) × strength. Example: i
    // = 4 lands at 0.79 with half the strength.
    val stops = Array(VIGNETTE_STOPS + 1) { i ->
        val t = i / VIGNETTE_STOPS.toFloat()
        // smoothstep keeps the fade eased
        val alpha = t * t * (3f - 2f * t) * strength
        VIGNETTE_CLEAR_FRACTION + (1f - VIGNETTE_CLEAR_FRACTION) * t to page.copy(alpha = alpha.coerceIn(0f, 1f))
    }
    // The extra transparent stop at 0 keeps the inner 58% clear. Clamp tiling carries the last
    // colour past radius r, so corners of a non-square canvas get the full darkening.
    drawRect(
        brush = Brush.radialGradient(
            *(arrayOf(0f to page.copy(alpha = 0f)) + stops),
            center = Offset(w / 2f, h / 2f),
            radius = r,
        ),
        size = size,
    )
}

val GlobeMinSize = Size(220f, 220f)

// Tick intervals for the globe clock; the shorter one is used while the
// view is settling or held on an endpoint.
internal const val GLOBE_FRAME_MILLIS = 32L

internal const val GLOBE_FRAME_MILLIS_STILL = 16L

/**
 * One full turn every 120 s, which is 3° per second.
 */
internal const val GLOBE_SPIN_PERIOD_MILLIS = 120_000L

internal const val GLOBE_PULSE_PERIOD_MILLIS = 2_200L

internal const val GLOBE_SPARK_PERIOD_MILLIS = 2_600L

/**
 * Uses >=, so a tick lands exactly on the interval. Example: last 1000, interval 32: now 1031
 * gives false and 1032 gives true.
 */
internal fun globeShouldTick(lastTickMillis: Long, nowMillis: Long, intervalMillis: Long = GLOBE_FRAME_MILLIS): Boolean =
    nowMillis - lastTickMillis >= intervalMillis

/** Spin angle, pulse and spark phases, each a linear wrap of [elapsedMillis]. */
internal fun globePhases(elapsedMillis: Long): GlobePhases {
    // Long.mod is non-negative for a positive period. Example: 130 000 ms gives 10 000 / 120 000,
    // which is a spin of 30°.
    fun phase(period: Long): Float = elapsedMillis.mod(period).toFloat() / period
    return GlobePhases(
        spin = phase(GLOBE_SPIN_PERIOD_MILLIS) * 360f,
        pulse = phase(GLOBE_PULSE_PERIOD_MILLIS),
        spark = phase(GLOBE_SPARK_PERIOD_MILLIS),
    )
}

/**
 * Each flat array interleaves longitude then latitude; an odd trailing value is ignored. The
 * ring's orientation is worked out once here for later front-side clipping.
 */
private fun coastRings(): List<Ring> = WorldCoast.rings.map { flat ->
    val pts = ArrayList<GeoPoint>(flat.size / 2)
    var i = 0
    while (i + 1 < flat.size) {
        pts.add(GeoPoint(lat = flat[i + 1].toDouble(), lon = flat[i].toDouble()))
        i += 2
    }
    Ring(pts, interiorOnLeft = ringInteriorOnLeft(pts))
}

/**
 * Builds 12 meridians every 30° from −180 to 150, each sampled every 3° of latitude (61 points).
 * It also builds 5 parallels at −60, −30, 0, 30 and 60, each sampled every 3° of longitude (121
 * points).
 */
private fun graticuleLines(): List<List<GeoPoint>> {
    val lines = ArrayList<List<GeoPoint>>()
    var lon = -180
    while (lon < 180) {
        lines.add((-90..90 step 3).map { GeoPoint(it.toDouble(), lon.toDouble()) })
        lon += 30
    }
    for (lat in -60..60 step 30) {
        lines.add((-180..180 step 3).map { GeoPoint(lat.toDouble(), it.toDouble()) })
    }
    return lines
}

val ScannerAmber = Color(0xFFF2B84B)

/**
 * Averages the longitudes as unit vectors, so the antimeridian is handled. Example: 170 and −170
 * give 180, where a plain average would give 0.
 */
internal fun midLon(a: Double, b: Double): Double {
    val ax = cos(a * PI / 180.0); val ay = sin(a * PI / 180.0)
    val bx = cos(b * PI / 180.0); val by = sin(b * PI / 180.0)
    return atan2(ay + by, ax + bx) * 180.0 / PI
}

/**
 * Hold 0 returns the spin and hold 1 or more returns the facing exactly; in between, it moves
 * linearly along the shortest turn. Example: spin 350, facing 10, hold 0.5 gives 360. The result
 * is not wrapped.
 */
internal fun blendYaw(spin: Double, facing: Double, hold: Float): Double {
    if (hold >= 1f) return facing
    // This is the shortest signed turn from spin to facing. For example, spin 350 and facing 10
    // give (200 mod 360) - 180 = 20, not -340. mod keeps the result in 0..360 for negative sums too.
    val delta = ((facing - spin + 540.0).mod(360.0)) - 180.0
    return spin + delta * hold
}

private fun DrawScope.drawGlobeBase(
    coast: List<Ring>,
    graticule: List<List<GeoPoint>>,
    centre: Offset,
    radius: Float,
    yaw: Double,
    tilt: Double,
    active: Float,
    connected: Float,
) {
    // The halo is drawn before the clip so it can reach 1.32 radii, and the rim after it so the
    // full stroke shows.
    drawAtmosphere(centre, radius, active, connected)
    // Everything that belongs to the sphere draws clipped to the disc.
    val disc = Path().apply {
        addOval(Rect(centre - Offset(radius, radius), Size(radius * 2, radius * 2)))
    }
    clipPath(disc) {
        drawSphereShading(centre, radius)
        drawGraticule(graticule, centre, radius, yaw, tilt)
        drawLand(coast, centre, radius, yaw, tilt, active)
        drawTerminator(centre, radius)
    }
    drawRim(centre, radius, connected)
}

/**
 * A quarter-sine ease on t clamped to 0..1: 0 maps to 0, 0.5 to about 0.707, and 1 to 1.
 */
internal fun easeOut(t: Float): Float = sin(t.coerceIn(0f, 1f) * (PI.toFloat() / 2f))

private fun DrawScope.drawAtmosphere(centre: Offset, radius: Float, active: Float, connected: Float) {
    // The halo leans towards brass while active and returns to jade once connected.
    val glow = lerp(Palette.jade, Palette.brass, (active * (1f - connected)).coerceIn(0f, 1f))
    // Halo alpha runs from 0.10 when idle to 0.22 when active.
    val strength = 0.10f + 0.12f * active
    val halo = listOf(
        glow.copy(alpha = strength),
        glow.copy(alpha = strength * 0.35f),
        Color.Transparent,
    )
    drawCircle(
        brush = Brush.radialGradient(halo, center = centre, radius = radius * 1.32f),
        radius = radius * 1.32f,
        center = centre,
    )
}

private fun DrawScope.drawSphereShading(centre: Offset, radius: Float) {
    // A solid base disc, then a gradient centred up and left of the middle that ends in groundDeep
    // at 1.6 radii.
    drawCircle(Palette.groundDeep, radius, centre)
    val lit = listOf(Color(0xFF1B2C27), Color(0xFF111B18), Palette.groundDeep)
    drawCircle(
        brush = Brush.radialGradient(
            lit,
            center = Offset(centre.x - radius * 0.35f, centre.y - radius * 0.4f),
            radius = radius * 1.6f,
        ),
        radius = radius,
        center = centre,
    )
}

private fun DrawScope.drawTerminator(centre: Offset, radius: Float) {
    // A dark crescent on the side away from the light sells the sphere
    // (screen space, see drawSphereShading).
    val night = listOf(Color.Transparent, Color.Transparent, Color(0xAA060B0A))
    // The three colours are spaced evenly, so the inner half of the 1.75-radius gradient stays
    // clear and the darkening builds toward the lower right.
    drawCircle(
        brush = Brush.radialGradient(
            night,
            center = Offset(centre.x - radius * 0.3f, centre.y - radius * 0.35f),
            radius = radius * 1.75f,
        ),
        radius = radius,
        center = centre,
    )
}

private fun DrawScope.drawRim(centre: Offset, radius: Float, connected: Float) {
    val rim = lerp(Palette.ink, Palette.jade, connected)
    // The stroke width is 0.8% of the radius, so it thickens with zoom.
    drawCircle(rim.copy(alpha = 0.16f), radius, centre, style = Stroke(width = radius * 0.008f))
}

private fun DrawScope.drawGraticule(
    lines: List<List<GeoPoint>>,
    centre: Offset,
    radius: Float,
    yaw: Double,
    tilt: Double,
) {
    // The width scales with the radius, so the lines stay in proportion when zoomed.
    val stroke = Stroke(width = radius * 0.004f)
    val tone = Palette.ink.copy(alpha = 0.07f)
    for (line in lines) {
        val path = Path()
        var pen = false
        for (g in line) {
            val p = project(g, yaw, tilt)
            // Hidden points lift the pen, so a line breaks at the horizon instead of joining
            // across the back of the sphere.
            if (!p.visible) { pen = false; continue }
            val x = centre.x + (p.x * radius).toFloat()
            val y = centre.y + (p.y * radius).toFloat()
            if (!pen) { path.moveTo(x, y); pen = true } else path.lineTo(x, y)
        }
        drawPath(path, tone, style = stroke)
    }
}

/**
 * clipRingToFront splits each ring into closed fill loops and open coast lines. The fills are
 * closed and filled, while the coasts are only stroked, so clipped edges get no coastline.
 */
private fun DrawScope.drawLand(
    rings: List<Ring>,
    centre: Offset,
    radius: Float,
    yaw: Double,
    tilt: Double,
    active: Float,
) {
    fun Path.polyline(points: List<ProjectedPoint>) {
        points.forEachIndexed { i, p ->
            val x = centre.x + (p.x * radius).toFloat()
            val y = centre.y + (p.y * radius).toFloat()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
    }

    // Both the fill and the coast edge brighten as active rises toward 1.
    val fill = lerp(Color(0xFF2A4A42), Color(0xFF2F5C51), active)
    val edge = lerp(Palette.inkMuted.copy(alpha = 0.35f), Palette.jade.copy(alpha = 0.55f), active)
    val stroke = Stroke(width = radius * 0.005f)
    for (ring in rings) {
        val clip = clipRingToFront(ring.points, yaw, tilt, ring.interiorOnLeft)
        if (clip.isEmpty()) continue
        // Fill the visible land first, then stroke its coast on top.
        val fillPath = Path()
        for (loop in clip.fills) {
            fillPath.polyline(loop)
            fillPath.close()
        }
        drawPath(fillPath, fill)
        val coastPath = Path()
        for (line in clip.coasts) coastPath.polyline(line)
        drawPath(coastPath, edge, style = stroke)
    }
}

private fun DrawScope.drawRay(
    origin: GeoPoint,
    node: GeoPoint,
    centre: Offset,
    radius: Float,
    yaw: Double,
    tilt: Double,
    progress: Float,
    state: GlobeState,
    spark: Float,
) {
    // Each sample pairs a point with a weight that multiplies the radius for that point.
    val samples = greatCircle(origin, node, 64, 0.16)
    val screen = samples.map { (p, weight) ->
        val pr = project(p, yaw, tilt)
        Triple(
            centre.x + (pr.x * radius * weight).toFloat(),
            centre.y + (pr.y * radius * weight).toFloat(),
            pr.depth > -0.08,
        )
    }
    // Truncates samples × progress, then clamps to at least 2 and at most all samples, so at least
    // one segment is always attempted.
    val drawn = (screen.size * progress.coerceIn(0f, 1f)).toInt().coerceIn(2, screen.size)
    val glow = Path()
    val core = Path()
    var pen = false
    for (i in 0 until drawn) {
        val (x, y, vis) = screen[i]
        if (!vis) { pen = false; continue }
        if (!pen) { glow.moveTo(x, y); core.moveTo(x, y); pen = true }
        else {
            glow.lineTo(x, y); core.lineTo(x, y)
        }
    }
    val tone = Palette.brass
    // A wide, faint glow is stroked under a narrow core along the same path.
    drawPath(glow, tone.copy(alpha = 0.18f), style = Stroke(width = radius * 0.05f, cap = StrokeCap.Round))
    drawPath(
        core,
        tone.copy(alpha = if (state == GlobeState.CONNECTED) 0.95f else 0.80f),
        style = Stroke(width = radius * 0.012f, cap = StrokeCap.Round),
    )

    // While connecting and incomplete, a head dot marks the last drawn sample if it is visible.
    if (state == GlobeState.CONNECTING && progress < 1f) {
        val (hx, hy, hv) = screen[drawn - 1]; if (hv) {
            drawCircle(tone.copy(alpha = 0.35f), radius * 0.05f, Offset(hx, hy))
            drawCircle(Color.White.copy(alpha = 0.90f), radius * 0.018f, Offset(hx, hy))
        }
    }

    // Two sparks half a cycle apart travel the whole arc, not only the drawn part. Alpha sin(tπ)
    // fades them in and out at the ends. Example: spark 0.7 puts them at t 0.7 and 0.2.
    if (state == GlobeState.CONNECTED) {
        for (k in 0 until 2) {
            val t = (spark + k * 0.5f) % 1f
            val i = (t * (screen.size - 1)).toInt().coerceIn(0, screen.size - 1)
            val (sx, sy, sv) = screen[i]
            if (!sv) continue
            val a = sin(t * PI).toFloat()
            drawCircle(tone.copy(alpha = 0.35f * a), radius * 0.035f, Offset(sx, sy))
            drawCircle(Color(0xFFFFF1D6).copy(alpha = 0.95f * a), radius * 0.012f, Offset(sx, sy))
        }
    }
}

private fun DrawScope.drawNodeMarker(
    node: GeoPoint,
    centre: Offset,
    radius: Float,
    yaw: Double,
    tilt: Double,
    pulse: Float,
    state: GlobeState,
    active: Float,
    connected: Float,
) {
    val p = project(node, yaw, tilt)
    if (!p.visible) return
    val at = Offset(centre.x + (p.x * radius).toFloat(), centre.y + (p.y * radius).toFloat())
    // Colour goes from inkMuted to brass with active, then to jade with connected.
    val colour = lerp(lerp(Palette.inkMuted, Palette.brass, active), Palette.jade, connected)
    if (state != GlobeState.IDLE) {
        // The pulse ring grows from 0.03 to 0.12 radii while its alpha falls to zero.
        val wave = radius * (0.03f + 0.09f * pulse)
        drawCircle(colour.copy(alpha = (1f - pulse) * 0.45f), wave, at, style = Stroke(radius * 0.008f))
        drawCircle(colour.copy(alpha = 0.25f), radius * 0.06f, at)
    }
    drawCircle(colour, radius * 0.030f, at)
    drawCircle(Palette.groundDeep, radius * 0.013f, at)
}

private fun DrawScope.drawOriginMarker(
    origin: GeoPoint,
    centre: Offset,
    radius: Float,
    yaw: Double,
    tilt: Double,
    active: Float,
) {
    val p = project(origin, yaw, tilt)
    if (!p.visible) return
    val at = Offset(centre.x + (p.x * radius).toFloat(), centre.y + (p.y * radius).toFloat())
    // A hollow ring with a small dot, both brightening from inkMuted to ink as active rises.
    val colour = lerp(Palette.inkMuted, Palette.ink, active)
    drawCircle(colour.copy(alpha = 0.90f), radius * 0.022f, at, style = Stroke(radius * 0.008f))
    drawCircle(colour.copy(alpha = 0.9f), radius * 0.007f, at)
}

// Amber scanner around the origin while connecting without a known endpoint.
private fun DrawScope.drawSearching(
    origin: GeoPoint,
    centre: Offset,
    radius: Float,
    yaw: Double,
    tilt: Double,
    pulse: Float,
) {
    val p = project(origin, yaw, tilt)
    if (!p.visible) return
    val at = Offset(centre.x + (p.x * radius).toFloat(), centre.y + (p.y * radius).toFloat())
    // The scanner reaches 28% of the globe radius.
    val reach = radius * 0.28f
    // Breath swings between 0 and 1 once per pulse period.
    val breath = 0.5f + 0.5f * sin(pulse * 2f * PI.toFloat())
    // Soft breathing glow under the scanner.
    drawCircle(ScannerAmber.copy(alpha = 0.08f + 0.06f * breath), reach * 0.55f, at)
    // A rotating wedge.
    val sweepStart = pulse * 360f
    drawArc(
        brush = Brush.sweepGradient(
            0f to ScannerAmber.copy(alpha = 0f),
            0.18f to ScannerAmber.copy(alpha = 0.32f),
            0.20f to ScannerAmber.copy(alpha = 0f),
            1f to ScannerAmber.copy(alpha = 0f),
            center = at,
        ),
        startAngle = sweepStart,
        sweepAngle = 72f,
        useCenter = true,
        topLeft = Offset(at.x - reach, at.y - reach),
        size = Size(reach * 2f, reach * 2f),
    )
    // Three rings a third of a cycle apart grow from 12% of the reach to all of it. Their alpha
    // fades quadratically and their stroke thins as they grow.
    for (k in 0 until 3) {
        val t = (pulse + k / 3f) % 1f
        val fade = (1f - t) * (1f - t)
        drawCircle(
            ScannerAmber.copy(alpha = 0.55f * fade),
            reach * (0.12f + 0.88f * t),
            at,
            style = Stroke(radius * 0.005f + radius * 0.006f * (1f - t)),
        )
    }
    drawCircle(ScannerAmber, radius * 0.014f, at)
}
