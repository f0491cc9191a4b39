/*
 * Holds a square QR module grid as a flat row-major BooleanArray whose length is checked against
 * size squared at construction.
 */
package xyz.obnorel.client.design

/**
 * Чистая матрица QR для рендера на Canvas.
 */
class QrMatrix(val size: Int, private val dark: BooleanArray) {
    init {
        require(size > 0) { "сторона QR-кода обязана быть положительной, а не $size" }
        require(dark.size == size * size) {
            "модулей ${dark.size}, а для стороны $size нужно ${size * size}"
        }
    }

    /**
     * Row-major lookup: with size 21, (3, 2) reads index 45.
     */
    fun isDark(x: Int, y: Int): Boolean = dark[y * size + x]
}
