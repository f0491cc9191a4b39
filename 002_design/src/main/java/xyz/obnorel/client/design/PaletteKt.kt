@file:JvmName("PaletteKt")

package xyz.obnorel.client.design

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme

/**
 * Dark scheme only; onSecondary and onError reuse OnBrass, and roles not listed keep
 * darkColorScheme defaults.
 */
val OpenDoorColors: ColorScheme = darkColorScheme(
    primary = Palette.Brass,
    onPrimary = Palette.OnBrass,
    secondary = Palette.Jade,
    onSecondary = Palette.OnBrass,
    background = Palette.Ground,
    onBackground = Palette.Ink,
    surface = Palette.Surface,
    onSurface = Palette.Ink,
    surfaceVariant = Palette.GroundDeep,
    onSurfaceVariant = Palette.InkMuted,
    error = Palette.Fail,
    onError = Palette.OnBrass,
    outline = Palette.InkMuted,
    outlineVariant = Palette.Line,
)
