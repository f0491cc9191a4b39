/*
 * Draws a row of small circles whose opacity pulses continuously, as a waiting indicator. One
 * infinite transition drives a float animation per dot, each sweeping 0 to 1 over the same period
 * but started a fraction of a period after the previous dot. breathAlpha turns each phase into the
 * alpha of that dot's circular background.
 */
package xyz.obnorel.client.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * Also the divisor for the start offsets, so changing it respreads the dots across one period.
 */
private const val DOT_COUNT = 3

@Composable
fun WaitingDots(
    modifier: Modifier = Modifier,
    color: Color = Palette.jade70,
    dotSize: Dp = 6.dp,
    gap: Dp = 5.dp,
) {
    val transition = rememberInfiniteTransition(label = "waiting-dots")
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Offsets come out as 0, 400 and 800 ms for i = 0, 1, 2; multiplying before dividing keeps
        // the integer result exact.
        repeat(DOT_COUNT) { i ->
            // One shared clock, phase-shifted per dot, so the dots breathe in a ripple.
            val phase by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(PERIOD_MILLIS, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                    initialStartOffset = StartOffset(PERIOD_MILLIS * i / DOT_COUNT),
                ),
                label = "dot-$i",
            )
            // One full sine period per cycle; alpha stays between 0.3 and 1.0.
            val breath = breathAlpha(phase)
            Box(
                Modifier
                    .size(dotSize)
                    .background(color.copy(alpha = breath), CircleShape),
            )
        }
    }
}

/**
 * Length of one breath cycle for every dot; changing it also rescales the per-dot offsets.
 */
private const val PERIOD_MILLIS = 1_200

/**
 * Clamps the phase to 0..1 first; phase 0.25 gives alpha 1.0, 0.75 gives 0.3, and 0 or 0.5 give
 * 0.65.
 */
fun breathAlpha(phase: Float): Float = 0.65f + 0.35f * sin(phase.coerceIn(0f, 1f) * (2f * PI.toFloat()))
