package xyz.obnorel.client.desktop.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import xyz.obnorel.client.design.Palette
import xyz.obnorel.client.state.AppState

/**
 * The brand leaf-in-frame glyph: a rounded frame stroke plus a centred, laterally-inset leaf.
 */
class MarkPainter(
    private val frame: Color,
    private val leaf: Color,
    // Frame stroke width as a fraction of the painted width.
    private val strokeFraction: Float = 0.13f,
) : Painter() {
    /**
     * Painting is scaled by the actual draw size; this 32×32 only sets the default layout size.
     */
    override val intrinsicSize: Size = Size(32f, 32f)

    override fun DrawScope.onDraw() {
        val w = size.width
        val h = size.height
        val stroke = w * strokeFraction
        // A stroke straddles its path, so insetting by half the stroke keeps the frame inside the
        // bounds; at 32 px the stroke is 4.16 px and the inset 2.08.
        drawRoundRect(
            color = frame,
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(w - stroke, h - stroke),
            cornerRadius = CornerRadius(w * 0.2f),
            style = Stroke(stroke),
        )
        // A closed leaf, laterally inset — never a fill running full width.
        val x0 = w * 0.32f
        val x1 = w * 0.72f
        // The right edge (10%–90% height) is taller than the left (22%–78%), so the leaf tapers
        // leftward; at 32 px it spans x 10.24 to 23.04.
        val leafPath = Path().apply {
            moveTo(x0, h * 0.22f)
            lineTo(x1, h * 0.10f)
            lineTo(x1, h * 0.90f)
            lineTo(x0, h * 0.78f)
            close()
        }
        drawPath(leafPath, leaf)
    }
}

/**
 * The tray leaf colour for each connection state: connected → brass, in flight → warn,
 * otherwise neutral. Only the leaf ever changes — [trayFrameColor] never is a state colour.
 */
fun trayLeafColor(state: AppState): Color =
    when (state) {
        is AppState.Connected -> Palette.brass
        AppState.Connecting, is AppState.Reconnecting -> Palette.warn
        // Every state is listed with no else, so a new AppState will not compile until it gets a
        // colour.
        AppState.SignedOut, AppState.SignedIn, AppState.Idle -> Palette.inkMuted
    }

/**
 * The tray frame colour, inverted against the taskbar: ground on a light taskbar, ink otherwise.
 */
fun trayFrameColor(lightTaskbar: Boolean): Color = if (lightTaskbar) Palette.ground else Palette.ink
