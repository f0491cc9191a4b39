package xyz.obnorel.client.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

/**
 * Quiet icon controls for the panel header.
 *
 * They read as muted brass at rest and only brighten toward ink on hover,
 * floating a small label below so the control is named without a full button.
 */

/** A bare icon anchor: a [glyph] drawn on a transparent tap target, tinted toward ink on hover. */
@Composable
fun IconLink(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    glyph: DrawScope.(Color) -> Unit,
) {
    // One interaction source feeds both hoverable and clickable, so the hover state that drives
    // the tint is the same one the tap target reports. Clicks show no ripple because indication is
    // null.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val tint by animateColorAsState(
        if (hovered) Palette.ink else Palette.brass,
        animationSpec = tween(140),
        label = "icon-link-tint",
    )
    Box(
        modifier.size(28.dp)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A 20dp glyph centred in the 28dp target leaves 4dp of hit area on each side.
        Canvas(Modifier.size(20.dp)) { glyph(tint) }
        // The popup exists only while hovered, so it leaves the composition as soon as hover ends.
        if (hovered) Tooltip(label)
    }
}

/** Dark pill naming a control, hovering just below it. */
@Composable
private fun Tooltip(text: String) {
    val density = LocalDensity.current
    // IntOffset is in pixels, so convert here. 34dp from the top of the 28dp box leaves a 6dp gap
    // below it.
    val below = with(density) { 34.dp.roundToPx() }
    Popup(alignment = Alignment.TopCenter, offset = IntOffset(0, below)) {
        Box(
            Modifier
                .background(TooltipInk, RoundedCornerShape(8.dp))
                .border(1.dp, Palette.line, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(text, color = Palette.ink, fontSize = 12.sp)
        }
    }
}

/** Deep ink the tooltip sits on. */
private val TooltipInk = Color(0xFF1B211E)

// --- Glyphs (each drawn in [color], scaled to the draw area) ----------------

/** A headset: an arc over the crown, ear-cup pads, and a mic boom. */
fun DrawScope.headsetGlyph(color: Color) {
    val w = size.width
    val h = size.height
    // The stroke scales with width, so 0.09 of a 20dp canvas is about 1.8dp.
    val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // Angles run clockwise from three o'clock, so 180° to 360° traces the upper half. Both sides
    // use w, which keeps the arc circular on a non-square canvas. It spans 0.12 to 0.88, centred.
    drawArc(
        color = color,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(w * 0.12f, h * 0.14f),
        size = Size(w * 0.76f, w * 0.76f),
        style = stroke,
    )
    // Ear cups.
    drawRoundRect(color, Offset(w * 0.08f, h * 0.52f), Size(w * 0.20f, h * 0.30f), CornerRadius(w * 0.06f))
    // This mirrors the left cup, since 0.72 + 0.20 = 0.92 = 1 − 0.08.
    drawRoundRect(color, Offset(w * 0.72f, h * 0.52f), Size(w * 0.20f, h * 0.30f), CornerRadius(w * 0.06f))
    // Boom.
    val boom = Path().apply {
        // The boom starts at the right cup's centre (0.72 + 0.10) just below its bottom edge at
        // 0.82, then curves down and left.
        moveTo(w * 0.82f, h * 0.84f)
        quadraticBezierTo(w * 0.82f, h * 0.98f, w * 0.58f, h * 0.98f)
    }
    drawPath(boom, color, style = stroke)
}

/** A megaphone with a sound wave. */
fun DrawScope.megaphoneGlyph(color: Color) {
    val w = size.width
    val h = size.height
    val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)

    // Horn body.
    val horn = Path().apply {
        // close() joins the flat back edge to this start point.
        moveTo(w * 0.06f, h * 0.44f)
        lineTo(w * 0.30f, h * 0.44f)
        lineTo(w * 0.60f, h * 0.22f)
        lineTo(w * 0.60f, h * 0.90f)
        lineTo(w * 0.30f, h * 0.68f)
        lineTo(w * 0.06f, h * 0.68f)
        close()
    }
    drawPath(horn, color, style = stroke)
    // Handle.
    drawLine(color, Offset(w * 0.17f, h * 0.68f), Offset(w * 0.23f, h * 0.94f), strokeWidth = stroke.width, cap = StrokeCap.Round)
    // Wave.
    drawArc(
        color = color,
        startAngle = -40f,
        sweepAngle = 80f,
        useCenter = false,
        topLeft = Offset(w * 0.50f, h * 0.36f),
        size = Size(w * 0.34f, h * 0.40f),
        style = stroke,
    )
}
