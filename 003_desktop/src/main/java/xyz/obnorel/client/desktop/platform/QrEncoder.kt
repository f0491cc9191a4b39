package xyz.obnorel.client.desktop.platform

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import xyz.obnorel.client.design.QrMatrix

/**
 * Кодирует [text] в QR как булеву матрицу ([QrMatrix]) — размер стороны и ячейки, без картинки/байтов.
 * `null` при пустой строке или ошибке кодека. ZXing отдаёт ширину и
 * [com.google.zxing.common.BitMatrix.get] по (x, y) — сводим к плоскому BooleanArray 1:1,
 * без тихой зоны (margin=0).
 */
fun encodeQr(text: String): QrMatrix? {
    if (text.isBlank()) return null
    return try {
        val hints = mapOf(
            EncodeHintType.MARGIN to 0, // без тихой зоны в самой битматрице
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // Size 0x0 returns the matrix at its native module count, so each cell is one module:
        // version 1 gives s = 21, 441 cells.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val s = bits.width
        // Плоский массив 1:1 к BitMatrix (get(x = i % s, y = i / s)).
        val cells = BooleanArray(s * s) { i -> bits.get(i % s, i / s) }
        QrMatrix(s, cells)
    } catch (_: Throwable) {
        null
    }
}
