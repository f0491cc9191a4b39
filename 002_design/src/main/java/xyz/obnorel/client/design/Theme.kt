/*
 * Wraps composable content in a Material 3 theme whose colour roles all come from Palette through
 * one dark scheme, built once at file level and shared by every call.
 */
package xyz.obnorel.client.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Dark colour scheme built from Palette.

private val Scheme = darkColorScheme(
    primary = Palette.brass,
    onPrimary = Palette.onBrass,
    secondary = Palette.jade,
    onSecondary = Palette.onBrass,
    background = Palette.ground,
    onBackground = Palette.ink,
    surface = Palette.ground,
    onSurface = Palette.ink,
    surfaceVariant = Palette.surface,
    onSurfaceVariant = Palette.inkMuted,
    error = Palette.fail,
    onError = Palette.ink,
    outline = Palette.line,
    outlineVariant = Palette.line,
    surfaceContainerHigh = Palette.surface,
)

/**
 * Composables inside content read these colours through MaterialTheme.colorScheme, so background
 * and surface both give Palette.ground, while surfaceVariant and surfaceContainerHigh give
 * Palette.surface.
 */
@Composable
fun OpenDoorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
