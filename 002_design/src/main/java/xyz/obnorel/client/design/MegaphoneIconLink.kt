package xyz.obnorel.client.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** megaphone glyph drawn by the brand row's IconLink; the drawing lives in HeaderIcons.kt. */
internal val megaphoneIconLinkGlyph: DrawScope.(Color) -> Unit = { megaphoneGlyph(it) }
