package xyz.obnorel.client.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// national flags (bands, Nordic cross) drawn on canvas, keyed by ISO code.
private val PALETTES: Map<String, Stripes> = mapOf(
    "DE" to Stripes(listOf(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00))),
    "PL" to Stripes(listOf(Color(0xFFFFFFFF), Color(0xFFDC143C))),
    "DK" to Stripes(listOf(Color(0xFFC8102E))),
    "RU" to Stripes(listOf(Color(0xFFFFFFFF), Color(0xFF0039A6), Color(0xFFD52B1E))),
    "NL" to Stripes(listOf(Color(0xFFAE1C28), Color(0xFFFFFFFF), Color(0xFF21468B))),
    "FI" to Stripes(listOf(Color(0xFFFFFFFF))),   // blue cross over white
    "FR" to Stripes(listOf(Color(0xFF002395), Color(0xFFFFFFFF), Color(0xFFED2939)), vertical = true),
    "SE" to Stripes(listOf(Color(0xFF006AA7))),   // gold cross over blue
    "NO" to Stripes(listOf(Color(0xFFBA0C2F))),   // white cross over red
    "GB" to Stripes(listOf(Color(0xFF012169))),   // plain blue, no cross drawn
    "US" to Stripes(listOf(Color(0xFFB22234), Color(0xFFFFFFFF), Color(0xFFB22234))),
)

// Nordic cross colour drawn over the base colour
private val NORDIC_CROSS: Map<String, Color> = mapOf(
    "DK" to Color(0xFFFFFFFF), "FI" to Color(0xFF003580),
    "SE" to Color(0xFFFECC00), "NO" to Color(0xFFFFFFFF),
)

private val AUTO = Stripes(listOf(Palette.brass, Palette.jade))

@Composable
fun Flag(code: String?, modifier: Modifier = Modifier, size: Dp = 22.dp) {
    // Uppercased so lowercase codes still match the map keys.
    val iso = code?.uppercase()
    // A null code gets the two-colour AUTO disc; an unknown code gets one faint muted band.
    val palette = if (iso == null) AUTO
        else PALETTES[iso] ?: Stripes(listOf(Palette.inkMuted.copy(alpha = 0.35f)))
    val cross = iso?.let { NORDIC_CROSS[it] }
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        val radius = s / 2f
        val center = Offset(s / 2, s / 2)
        val disc = Path().apply { addOval(Rect(Offset.Zero, Size(s, s))) }
        clipPath(disc) {
            val n = palette.colours.size
            palette.colours.forEachIndexed { i, c ->
                if (palette.vertical) {
                    // Band i starts at s*i/n, e.g. s=30, n=3 gives bands at 0, 10 and 20.
                    drawRect(c, topLeft = Offset(s * i / n, 0f), size = Size(s / n, s))
                } else {
                    drawRect(c, topLeft = Offset(0f, s * i / n), size = Size(s, s / n))
                }
            }
            if (cross != null) {
                // Bars are 22% of the diameter; the vertical bar is centred at 30% of the width,
                // not the middle.
                val w = s * 0.22f
                drawRect(cross, topLeft = Offset(0f, (s - w) / 2f), size = Size(s, w))
                drawRect(cross, topLeft = Offset(s * 0.30f - w / 2f, 0f), size = Size(w, s))
            }
        }
        // Drawn outside the clip so the outline is not cut; the 0.5 inset keeps the 1px stroke
        // within the canvas.
        drawCircle(Palette.line, radius - 0.5f, center, style = Stroke(1f))
    }
}

/** ISO code from an English or Russian country name. */
fun countryCode(name: String): String? = when {
    // First matching branch wins; prefixes ignore case, so "germany" gives DE.
    name.startsWith("Герман", true) || name.startsWith("German", true) -> "DE"
    name.startsWith("Польш", true) || name.startsWith("Poland", true) -> "PL"
    name.startsWith("Дани", true) || name.startsWith("Denmark", true) -> "DK"
    name.startsWith("Нидерланд", true) || name.startsWith("Netherl", true) -> "NL"
    name.startsWith("Финлянд", true) || name.startsWith("Finland", true) -> "FI"
    name.startsWith("Швеци", true) || name.startsWith("Sweden", true) -> "SE"
    name.startsWith("Норвег", true) || name.startsWith("Norway", true) -> "NO"
    name.startsWith("Франци", true) || name.startsWith("France", true) -> "FR"
    // This check runs last and matches the substring anywhere, case-insensitively, so a name that
    // also starts with an earlier prefix keeps that earlier code. "белы" (белые списки) leaves out
    // Бельгия and Беларусь.
    name.contains("ЛТЕ", true) || name.contains("LTE", true) || name.contains("белы", true) -> "RU"
    else -> null
}
