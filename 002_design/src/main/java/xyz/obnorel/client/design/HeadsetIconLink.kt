package xyz.obnorel.client.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** headset glyph drawn by the brand row's IconLink; the drawing lives in HeaderIcons.kt. */
internal val headsetIconLinkGlyph: DrawScope.(Color) -> Unit = { headsetGlyph(it) }
