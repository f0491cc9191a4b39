/*
 * Renders a QrMatrix onto a square Canvas clipped to a rounded white tile, painting one ink square
 * per dark module. The module size comes from the canvas's smaller side, so the grid and its quiet
 * zone always fit.
 */
package xyz.obnorel.client.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val QR_INK = Color(0xFF0B1210)

/** QR по [QrMatrix]: белая скруглённая плашка, тихая зона в [quietZone] модулей,
 * тёмные модули. Модули чуть увеличены, чтобы между ними не просвечивали щели. */
@Composable
fun QrCode(matrix: QrMatrix, modifier: Modifier = Modifier, quietZone: Int = 2) {
    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(6.dp),
    ) {
        // The quiet zone counts on both sides: a 21-module matrix with quietZone 2 spans 25 cells,
        // so a 250 px canvas gives 10 px cells.
        val cells = matrix.size + quietZone * 2
        val cell = size.minDimension / cells
        // Each square overdraws by 4% of a cell (0.4 px at 10 px), so neighbouring modules overlap
        // instead of leaving seams.
        val bleed = cell * 0.04f
        // Quiet-zone cells are never drawn; the white background shows through there.
        for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
            if (matrix.isDark(x, y)) drawRect(
                QR_INK,
                topLeft = Offset((x + quietZone) * cell, (y + quietZone) * cell),
                size = Size(cell + bleed, cell + bleed),
            )
        }
    }
}
