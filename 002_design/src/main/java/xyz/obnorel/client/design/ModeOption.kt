/*
 * Immutable data for one selectable mode: text, glyph, accent colour, selection and enabled state.
 */
package xyz.obnorel.client.design

import androidx.compose.ui.graphics.Color

data class ModeOption(
    val id: String,
    val name: String,
    val explanation: String,
    val glyph: String,
    val accent: Color,
    val selected: Boolean,
    val enabled: Boolean = true,
)
