package xyz.obnorel.client.design

import androidx.compose.ui.graphics.Color

// Hatch stripes in the given colours, drawn vertically when [vertical] is set.
internal data class Stripes(val colours: List<Color>, val vertical: Boolean = false)
