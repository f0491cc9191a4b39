package xyz.obnorel.client.design

import androidx.compose.ui.geometry.Offset

/** Where a globe label sits: [at], and whether it extends to the left of it. */
internal data class LabelAnchor(
    val at: Offset,
    val extendsLeft: Boolean,
)
