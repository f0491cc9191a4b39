/*
 * Pairs a centre offset with a float radius as one value type with equality.
 */
package xyz.obnorel.client.design

import androidx.compose.ui.geometry.Offset

data class GlobeFrame(
    val centre: Offset,
    val radius: Float,
)
