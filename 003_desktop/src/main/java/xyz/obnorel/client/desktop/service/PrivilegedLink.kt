package xyz.obnorel.client.desktop.service

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * Двунаправленный байт-канал к службе, поверх которого работают протокол и клиент.
 * Для именованной трубы Windows его даёт [asLink].
 */
interface PrivilegedLink : Closeable {
    /**
     * The client writes request frames to output and reads reply frames from input, one exchange
     * at a time.
     */
    val input: InputStream
    val output: OutputStream
}
