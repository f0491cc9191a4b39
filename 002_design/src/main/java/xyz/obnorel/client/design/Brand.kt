package xyz.obnorel.client.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The brand: the door mark (brass leaf in an ink frame) and the "OpenDoor" wordmark.

/** Wordmark / app title. */
const val BRAND_WORDMARK = "OpenDoor"

/**
 * A decoded logo bitmap provided by the host. When set, [OpenDoorMark] draws it instead of the
 * vector placeholder; `null` (the default) keeps the placeholder.
 */
val LocalBrandMark = staticCompositionLocalOf<ImageBitmap?> { null }

// Corner radius of the clipped logo bitmap, as a fraction of the mark's size.
private const val MARK_CORNER_FRACTION = 0.225f

/**
 * The brand mark: a rounded-square frame (filled or outlined, per [MarkStyle]) with the door leaf
 * drawn as a trapezoid inside it. Brass leaf in an ink frame by default.
 *
 * Proportions are resolution-independent fractions of [size].
 */
@Composable
fun OpenDoorMark(
    size: Dp = 20.dp,
    modifier: Modifier = Modifier,
    /** The frame's colour. */
    frame: Color = Palette.ink,
    leaf: Color = Palette.brass,
    style: MarkStyle = MarkStyle.Default,
) {
    // A provided logo draws untinted, clipped to rounded corners; `frame`/`leaf` don't apply.
    val bitmap = LocalBrandMark.current
    // When the host provides a logo, the early return skips the Canvas, so the vector mark and its
    // colours are never used.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier.size(size).clip(RoundedCornerShape(size * MARK_CORNER_FRACTION)),
        )
        return
    }

    Canvas(modifier.size(size)) {
        // `this.size` is the draw area in pixels, not the `size` parameter in Dp. All proportions
        // below are multiplied by it.
        val w = this.size.width
        val h = this.size.height
        // The stroke scales with width. For example, w = 40 px and a stroke fraction of 0.1 give a
        // 4 px line, so the outline is inset by 2 px.
        val stroke = w * style.stroke

        if (style.filled) {
            // Solid rounded square covering the whole mark.
            drawRoundRect(
                color = frame,
                topLeft = Offset.Zero,
                size = Size(w, h),
                cornerRadius = CornerRadius(w * style.corner),
            )
        } else {
            // Outline inset by half the stroke so the line stays fully inside the canvas.
            drawRoundRect(
                color = frame,
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(w - stroke, h - stroke),
                cornerRadius = CornerRadius(w * style.corner),
                style = Stroke(width = stroke),
            )
        }

        // Door leaf: a trapezoid between the hinge and the open edge, symmetric about the
        // vertical centre.
        val hinge = w * style.hinge
        val edge = w * style.edge
        // Points run top-hinge, top-edge, bottom-edge, bottom-hinge. Bottom y values use 1 -
        // fraction, which mirrors the top. For example, h = 100 and hingeTop = 0.2 give y = 20 and
        // y = 80.
        val door = Path().apply {
            moveTo(hinge, h * style.hingeTop)
            lineTo(edge, h * style.edgeTop)
            lineTo(edge, h * (1f - style.edgeTop))
            lineTo(hinge, h * (1f - style.hingeTop))
            close()
        }
        // Drawn after the frame, so the leaf paints over it.
        drawPath(door, leaf)
    }
}

/** Mark + wordmark lockup. */
@Composable
fun BrandRow(
    modifier: Modifier = Modifier,
    markSize: Dp = 18.dp,
    fontSize: TextUnit = 14.sp,
    letterSpacing: TextUnit = 0.sp,
    wordmark: String = BRAND_WORDMARK,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The mark keeps its default colours; a provided logo draws untinted (see [OpenDoorMark]).
        OpenDoorMark(size = markSize)
        // The gap stays 8.dp whatever `markSize` is.
        Spacer(Modifier.width(8.dp))
        Text(
            wordmark,
            color = Palette.ink,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = letterSpacing,
        )
    }
}
