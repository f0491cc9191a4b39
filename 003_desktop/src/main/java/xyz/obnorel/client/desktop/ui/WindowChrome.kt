package xyz.obnorel.client.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowScope
import xyz.obnorel.client.design.BrandRow
import xyz.obnorel.client.design.Palette

/**
 * Height of the custom title bar. Everything placed in a [BelowTitleBar] begins this far down,
 * so content stays clear of the window chrome.
 */
val TitleBarHeight: Dp = 48.dp

/**
 * Full-width strip of [TitleBarHeight] that the title bar occupies.
 */
val TitleBarStrip = Modifier
    .fillMaxWidth()
    .height(TitleBarHeight)

/**
 * Fills the window below the title bar, anchoring its content at [Alignment.TopStart].
 */
@Composable
fun BelowTitleBar(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = TitleBarHeight),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * The window's own opaque paint: a full-size surface in [Palette.ground] with [Palette.ink] as
 * the content colour, under which everything else lays out.
 */
@Composable
fun AppSurface(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Palette.ground,
        contentColor = Palette.ink,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
            content = { content() },
        )
    }
}

/**
 * The brand row across the top of the window and the minimise/close controls in its corner.
 * The whole strip is a window drag area.
 *
 * The buttons sit quiet at rest and only take a hover wash.
 */
@Composable
fun WindowScope.TitleBarOverlay(
    onMinimise: () -> Unit,
    onClose: () -> Unit,
) {
    WindowDraggableArea(modifier = Modifier.then(TitleBarStrip)) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandRow(markSize = 24.dp, fontSize = 17.sp, letterSpacing = 0.3.sp)
            // The weighted spacer takes all spare width, pushing the two buttons to the end of the
            // strip.
            Spacer(Modifier.weight(1f))
            ChromeButton(glyph = "—", onClick = onMinimise)
            ChromeButton(glyph = "✕", onClick = onClose, danger = true)
        }
    }
}

/**
 * One title-bar control: a fixed 34×26 rounded box with a centred text glyph. The danger flag
 * switches it to the fail colours used by close.
 */
@Composable
private fun ChromeButton(
    glyph: String,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    // The same source is handed to clickable below, which reports hover into it, so hovered
    // follows the pointer over the whole 34×26 box.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Closing keeps its colour through the wash so it still reads as the destructive one; a
    // hovered minimise takes a faint ink wash.
    val wash = if (danger) Palette.fail else Palette.ink
    // At rest both buttons are fully transparent; on hover close goes to 0.85 of the fail colour
    // and minimise to 0.16 of ink.
    val background by animateColorAsState(
        targetValue = wash.copy(alpha = if (!hovered) 0f else if (danger) 0.85f else 0.16f),
        animationSpec = tween(durationMillis = 140),
        label = "chrome-button-bg",
    )
    val glyphColour by animateColorAsState(
        targetValue = when {
            // This case must come before the plain danger case. Otherwise a hovered close would
            // draw its fail glyph on a nearly opaque fail wash.
            danger && hovered -> Palette.ink
            danger -> Palette.fail
            hovered -> Palette.ink
            else -> Palette.inkMuted
        },
        animationSpec = tween(durationMillis = 140),
        label = "chrome-button-glyph",
    )
    // The scale applies only to the glyph, so the box and its hit area keep their size while the
    // glyph grows to 1.15×.
    val scale by animateFloatAsState(
        targetValue = if (hovered) 1.15f else 1f,
        animationSpec = spring(stiffness = 400f),
        label = "chrome-button-scale",
    )

    // The 4.dp padding comes before the size, so the gap between buttons stays outside the clip,
    // the wash and the click area. The clip comes before the background so the wash takes the
    // rounded corners.
    Box(
        modifier = Modifier
            .padding(start = 4.dp)
            .size(width = 34.dp, height = 26.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(background)
            .clickable(
                interactionSource = hover,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = glyph,
            modifier = Modifier.scale(scale),
            color = glyphColour,
            fontSize = 13.sp,
        )
    }
}
