package xyz.obnorel.client.desktop.platform

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Вычитывает [stream] в отдельном потоке-демоне и копит байты, пока поток не закроется, — иначе
 * процесс с непрочитанным выводом мог бы заблокироваться на переполненном канале.
 * Накопленное декодируется в системной кодировке только в [text].
 */
private class StreamDrain(stream: InputStream) {
    private val collected = ByteArrayOutputStream()
    private val thread = Thread {
        try {
            val buf = ByteArray(8192)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                // Locked because text may copy the buffer while this thread is still writing,
                // after a timed-out join.
                synchronized(collected) {
                    collected.write(buf, 0, n)
                }
            }
        } catch (_: Throwable) {
            // ошибка чтения просто завершает сбор
        }
    }.apply {
        // A daemon thread stuck in read does not keep the JVM alive.
        isDaemon = true
        name = "process-drain"
        start()
    }

    /**
     * Ждёт конца потока (с таймаутом) и отдаёт накопленное как текст в системной кодировке.
     * @param millis сколько ждать конца потока, мс
     * @return накопленный вывод, декодированный по [decodeConsoleOutput]
     */
    fun text(millis: Long): String {
        // If the stream is not closed within millis, this returns whatever has arrived so far.
        thread.join(millis)
        val bytes = synchronized(collected) { collected.toByteArray() }
        return decodeConsoleOutput(bytes)
    }
}
