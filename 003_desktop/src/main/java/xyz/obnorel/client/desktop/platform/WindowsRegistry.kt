package xyz.obnorel.client.desktop.platform

import com.sun.jna.Library
import com.sun.jna.Native
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit

private const val DRAIN_AFTER_KILL_MILLIS = 1_000L

private val oemCodePageApi: OemCodePageApi? =
    runCatching { Native.load("kernel32", OemCodePageApi::class.java) }.getOrNull()

internal fun runProcess(command: List<String>, timeoutSeconds: Long = 20): ProcessResult {
    val process = ProcessBuilder(command).start()
    val out = StreamDrain(process.inputStream)
    val err = StreamDrain(process.errorStream)
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        // После kill ждём сток недолго и отдаём уже прочитанный stdout.
        val partialOut = out.text(DRAIN_AFTER_KILL_MILLIS)
        // Exit code -1 marks a timeout, and stderr is replaced by a message naming the command.
        return ProcessResult(-1, partialOut, "timed out: $command")
    }
    return ProcessResult(
        process.exitValue(),
        out.text(timeoutSeconds * 1000),
        err.text(timeoutSeconds * 1000),
    )
}

internal fun parseRegQuery(output: String, name: String): RegValue? {
    // Matches reg query lines: indent, name, 4+ blanks, REG_ type, 4+ blanks, data. Names with
    // spaces never match; the first case-insensitive name match wins.
    val rx = Regex("^[ \\t]+(\\S+)[ \\t]{4,}(REG_\\w+)[ \\t]{4,}(.*)$", RegexOption.MULTILINE)
    return rx.findAll(output)
        .firstOrNull { it.groupValues[1].equals(name, ignoreCase = true) }
        ?.let { RegValue(it.groupValues[2], it.groupValues[3].trimEnd('\r')) }
}

// Сначала декодируем строго как UTF-8; если байты невалидны — по OEM-кодовой странице консоли
// (cpNNN), а без неё — по defaultCharset.
internal fun decodeConsoleOutput(bytes: ByteArray, codePage: Int? = oemCodePage()): String {
    decodeStrictUtf8(bytes)?.let { return it }
    // An unsupported cpNNN name also falls back to defaultCharset.
    val charset = codePage?.let { runCatching { Charset.forName("cp$it") }.getOrNull() }
        ?: Charset.defaultCharset()
    return String(bytes, charset)
}

internal fun decodeStrictUtf8(bytes: ByteArray): String? =
    runCatching {
        // REPORT makes bad bytes throw, so the result is null rather than text with U+FFFD.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrNull()

/**
 * A failed load, a failed call or a non-positive result gives null.
 */
private fun oemCodePage(): Int? = runCatching { oemCodePageApi?.GetOEMCP() }.getOrNull()?.takeIf { it > 0 }

private interface OemCodePageApi : Library {
    /**
     * JNA binds by method name, so this must match the native export exactly.
     */
    fun GetOEMCP(): Int
}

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
