/*
 * Keeps one offscreen bitmap and redraws it only when the key changes. On an equal key, bitmapFor
 * returns the stored bitmap untouched. Otherwise it reuses the old bitmap if the sizes match, or
 * allocates a new one. It then clears the bitmap, runs the caller's draw block at the given
 * density, and records the key.
 */
package xyz.obnorel.client.design

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class GlobeBaseCache {
    private var key: GlobeBaseKey? = null
    private var bitmap: ImageBitmap? = null

    /**
     * Counts redraws only, since cache hits return before the increment.
     */
    var renders = 0
        private set

    fun bitmapFor(
        key: GlobeBaseKey,
        density: Float,
        layoutDirection: LayoutDirection,
        draw: DrawScope.() -> Unit,
    ): ImageBitmap {
        val cachedBitmap = bitmap
        // This is data-class equality, so a change to any key field, such as yaw, forces a redraw.
        if (cachedBitmap != null && this.key == key) return cachedBitmap

        // Reuse the previous bitmap when its dimensions still match the key.
        val targetBitmap = if (
            cachedBitmap != null &&
            cachedBitmap.width == key.width &&
            cachedBitmap.height == key.height
        ) {
            cachedBitmap
        } else {
            // For example, a change from 200x200 to 300x200 allocates a fresh bitmap.
            ImageBitmap(key.width, key.height)
        }
        val drawScope = CanvasDrawScope()
        val canvasDensity = Density(density)
        val canvas = Canvas(targetBitmap)
        val size = Size(key.width.toFloat(), key.height.toFloat())
        drawScope.draw(canvasDensity, layoutDirection, canvas, size) {
            // Wipe any previous content before redrawing.
            drawRect(Color.Transparent, blendMode = BlendMode.Clear)
            draw(this)
        }

        this.key = key
        bitmap = targetBitmap
        renders += 1
        return targetBitmap
    }
}
