package xyz.obnorel.client.design

import androidx.compose.ui.geometry.Offset

/**
 * The constructor is private, so only code inside this class creates anchors.
 */
internal data class LabelAnchor private constructor(
    val at: Offset,
    val extendsLeft: Boolean,
)
