/*
 * Draws a bitmap icon stretched into a centred square of any draw area, and can overlay a coloured
 * dot with a dark ring at the bottom-right.
 */
package xyz.obnorel.client.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import kotlin.math.roundToInt

/**
 * Paints [image] scaled into the largest centred square of the draw area,
 * with an optional [stateDot] in the bottom-right corner.
 */
class AppIconPainter(
    private val image: ImageBitmap,
    private val stateDot: Color?,
) : Painter() {
    override val intrinsicSize: Size = Size(32f, 32f)

    override fun DrawScope.onDraw() {
        // The square's side is the shorter edge, so a 40x32 area gives s=32, dx=4 and dy=0.
        val s = minOf(size.width, size.height)
        val dx = ((size.width - s) / 2f).roundToInt()
        val dy = ((size.height - s) / 2f).roundToInt()
        drawImage(
            image = image,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(image.width, image.height),
            dstOffset = IntOffset(dx, dy),
            dstSize = IntSize(s.roundToInt(), s.roundToInt()),
        )
        stateDot?.let { dot ->
            val r = s * 0.17f
            // The offset is measured from the whole area's corner, not the square's; with s=32,
            // r=5.44 and the centre sits 6.8 in from each edge.
            val center = Offset(size.width - r * 1.25f, size.height - r * 1.25f)
            // The larger dark disc is drawn first, so it shows as a ring around the dot.
            drawCircle(color = Color(0xFF0B1210), radius = r * 1.35f, center = center)
            drawCircle(color = dot, radius = r, center = center)
        }
    }
}
