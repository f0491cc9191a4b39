package xyz.obnorel.client.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

/**
 * Rates below this are too small to draw honestly.
 */
const val MIN_VISIBLE_MBPS = 0.1

// Shared hover and selection treatment for rows: the surface lightens on
// hover and selection carries the brass. The edge light is a vertical
// blend, brightest at the top, shown only while hovered and not selected.
@Composable
fun Modifier.hoverGlass(
    shape: Shape,
    interaction: MutableInteractionSource,
    selected: Boolean = false,
): Modifier {
    val hovered by interaction.collectIsHoveredAsState()
    val fill by animateColorAsState(
        when {
            // Selected is tested first, so a selected row keeps the brass fill while hovered and
            // never gets the edge light.
            selected -> Palette.brass.copy(alpha = 0.09f)
            hovered -> Palette.ink.copy(alpha = 0.12f)
            else -> Color.Transparent
        },
        tween(140),
        label = "row-hover-bg",
    )
    // edge runs from 0 to 1 and scales both gradient alphas, so the rim fades in over 140 ms. The
    // border stays in the chain at zero alpha when idle.
    val edge by animateFloatAsState(if (hovered && !selected) 1f else 0f, tween(140), label = "row-hover-edge")
    return background(fill, shape).border(
        1.dp,
        Brush.verticalGradient(
            listOf(Palette.ink.copy(alpha = 0.22f * edge), Palette.ink.copy(alpha = 0.04f * edge)),
        ),
        shape,
    )
}

/**
 * A surface card with an optional title; [hint] puts a small "?" beside the title that calls it when clicked.
 */
@Composable
fun Card(
    title: String? = null,
    modifier: Modifier = Modifier,
    hint: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier =
            modifier
                .background(Palette.surface, RoundedCornerShape(16.dp))
                .border(1.dp, Palette.line, RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Without a title there is no header and no 10 dp gap, and a hint is ignored.
        if (title != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Palette.inkMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (hint != null) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier =
                            Modifier
                                .size(16.dp)
                                .border(1.dp, Palette.line, RoundedCornerShape(8.dp))
                                .clickable(onClick = hint),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("?", color = Palette.inkMuted, fontSize = 10.sp)
                    }
                }
            }
            // 10 dp between the header and content.
            Spacer(Modifier.size(10.dp))
        }
        content()
    }
}

/**
 * A translucent glass container: a deep shadow, a surface tint over the backdrop, and a brass-to-line rim
 * drawn as a vertical gradient.
 *
 * A [Column] whose arrangement and alignment are the caller's to set.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    // The shadow comes first so it falls outside the shape. The second background lays a fading
    // ink sheen over the 0.82-alpha tint, and padding comes last so all layers span the full
    // panel.
    Column(
        modifier =
            modifier
                .shadow(14.dp, shape, ambientColor = Palette.groundDeep, spotColor = Palette.groundDeep)
                .background(Palette.surface.copy(alpha = 0.82f), shape)
                .background(Brush.verticalGradient(listOf(Palette.ink.copy(alpha = 0.05f), Color.Transparent)), shape)
                .border(1.dp, Brush.verticalGradient(listOf(Palette.lineBrass, Palette.line)), shape)
                .padding(horizontal = 28.dp, vertical = 26.dp),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}

/**
 * A selectable row with a glyph badge, a name and a two-line explanation; a check mark shows when [selected].
 * [enabled] false dims the name and disables the click.
 */
@Composable
fun ChoiceRow(
    name: String,
    explanation: String,
    selected: Boolean,
    accent: Color,
    glyph: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    // Remembered so the hover state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    // Order matters: hoverGlass comes before padding, so fill and rim cover the padded area.
    // hoverable and clickable share the one interaction source that hoverGlass reads. A disabled
    // row reports no hover and stays unlit, and with the ripple off the glass is the only
    // feedback.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .hoverGlass(RoundedCornerShape(11.dp), interaction, selected)
                .hoverable(interaction, enabled)
                .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier =
                Modifier
                    .size(30.dp)
                    .background(accent.copy(alpha = 0.15f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(glyph, color = accent, fontSize = 14.sp)
        }
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = if (enabled) Palette.ink else Palette.inkMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // Two minimum lines keep every row the same height when an explanation fits on one
            // line.
            Text(explanation, color = Palette.inkMuted, fontSize = 12.sp, lineHeight = 16.sp, minLines = 2)
        }
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Text("✓", color = Palette.brass, fontSize = 14.sp)
        }
    }
}

/**
 * One row of the country list. The current tunnel gets a jade wash and dot only while a different row is selected.
 */
@Composable
fun CountryRow(
    name: String,
    speed: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    note: String? = null,
    current: Boolean = false,
    enabled: Boolean = true,
    flag: @Composable () -> Unit = {},
    onClick: () -> Unit = {},
) {
    val interaction = remember { MutableInteractionSource() }
    val quietlyCurrent = current && !selected
    // The jade wash is drawn after hoverGlass, on top of its fill and rim, so a hovered current
    // row shows both. Since it requires !selected, it never stacks with the brass.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .hoverGlass(RoundedCornerShape(10.dp), interaction, selected)
                .then(
                    if (quietlyCurrent) Modifier.background(Palette.jade.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                    else Modifier,
                )
                .hoverable(interaction, enabled)
                .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        flag()
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (enabled) Palette.ink else Palette.inkMuted,
            fontSize = 13.5.sp,
        )
        if (quietlyCurrent) {
            Box(Modifier.size(6.dp).background(Palette.jade, RoundedCornerShape(3.dp)))
        }
        // A note takes the place of the speed.
        if (note != null) {
            Text(note, color = Palette.inkMuted, fontSize = 12.sp)
        } else if (speed != null) {
            Text(speed, color = Palette.inkMuted, fontSize = 12.sp)
        }
    }
}

/**
 * A dot-led status pill; one colour tints the pill, the dot and the label.
 */
@Composable
fun StatusChip(
    text: String,
    colour: Color,
    modifier: Modifier = Modifier,
) {
    // The dot's 4 dp radius is at least half its 7 dp size, so it draws as a circle.
    Row(
        modifier =
            modifier
                .background(colour.copy(alpha = 0.14f), RoundedCornerShape(20.dp))
                .padding(horizontal = 13.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).background(colour, RoundedCornerShape(4.dp)))
        Text(text, color = colour, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A centred label over a value, sized for tight rows.
 */
@Composable
fun Metric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Neither line ever wraps.
        Text(label, color = Palette.inkMuted, fontSize = 10.sp, softWrap = false, maxLines = 1)
        // Tabular figures so changing digits keep the same width.
        Text(
            value,
            color = Palette.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
}

/** The number alone, in the language's own decimal separator and without its speed word. */
fun speedNumber(
    language: LanguageChoice,
    mbps: Double,
): String =
    // Below 10 one truncated decimal is shown; from 10 up, whole numbers.
    if (mbps >= 10) {
        // Also truncated: 12.8 shows as "12".
        mbps.toInt().toString()
    } else {
        // Truncates rather than rounds, so 3.97 gives 39 tenths and "3.9", and 9.99 gives "9.9",
        // never "10.0". Callers here only pass values of at least MIN_VISIBLE_MBPS.
        val tenths = (mbps * 10).toInt()
        val whole = tenths / 10
        val fraction = tenths % 10
        val separator = if (language == LanguageChoice.RU) ',' else '.'
        "$whole$separator$fraction"
    }

/**
 * A link rate in the interface's language. A rate that is not finite or is below [MIN_VISIBLE_MBPS] shows as a dash.
 */
fun formatMbps(
    language: LanguageChoice,
    value: Double,
): String =
    // Finite and large enough to show.
    if (kotlin.math.abs(value) <= Double.MAX_VALUE && value >= MIN_VISIBLE_MBPS) {
        text(language, Str.COUNTRY_SPEED, speedNumber(language, value))
    } else {
        "—"
    }

/**
 * Like [formatMbps], but a rate too small to show reads as "<" followed by [MIN_VISIBLE_MBPS] instead of a dash.
 */
fun formatLiveMbps(
    language: LanguageChoice,
    value: Double,
): String =
    if (kotlin.math.abs(value) <= Double.MAX_VALUE && value >= MIN_VISIBLE_MBPS) {
        text(language, Str.COUNTRY_SPEED, speedNumber(language, value))
    } else {
        "<" + text(language, Str.COUNTRY_SPEED, speedNumber(language, MIN_VISIBLE_MBPS))
    }

/** A compact switch drawn from the palette; it only shows the state and takes no clicks itself. */
@Composable
fun Toggle(on: Boolean) {
    // The 20 dp height with 10 dp corners makes a pill. The 14 dp knob with 3 dp side padding
    // travels 36 − 20 = 16 dp by switching the alignment alone. It has no animation.
    Box(
        modifier =
            Modifier
                .size(36.dp, 20.dp)
                .background(
                    if (on) Palette.brass else Palette.ink.copy(alpha = 0.14f),
                    RoundedCornerShape(10.dp),
                ),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier =
                Modifier
                    .padding(horizontal = 3.dp)
                    .size(14.dp)
                    .background(if (on) Palette.onBrass else Palette.inkMuted, RoundedCornerShape(7.dp)),
        )
    }
}

/**
 * One setting: title and hint on the left, its toggle at the far edge, and an optional warning under the hint.
 */
@Composable
fun SwitchRow(
    title: String,
    hint: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    warning: String? = null,
    onChange: (Boolean) -> Unit = {},
) {
    val interaction = remember { MutableInteractionSource() }
    // The whole row is the click target, label included.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clickable(interactionSource = interaction, indication = null) { onChange(!checked) }
                .padding(vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(hint, color = Palette.inkMuted, fontSize = 12.sp, lineHeight = 16.sp)
            // Shown in the warning colour, under the hint.
            if (warning != null) {
                Spacer(Modifier.size(4.dp))
                Text(warning, color = Palette.warn, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
        Spacer(Modifier.width(14.dp))
        // Drops the toggle 2 dp so it sits against the title line rather than the row's top edge.
        Box(modifier = Modifier.padding(top = 2.dp), contentAlignment = Alignment.TopStart) {
            Toggle(checked)
        }
    }
}
