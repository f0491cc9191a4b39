package xyz.obnorel.client.desktop.service

import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Системные помощники Windows для работы с именованным каналом. Родные
 * вызовы обёрнуты в [runCatching]: исключения из них наружу не выходят.
 */

/**
 * Идентификатор нативного текущего потока. Возврат 0 — платформа не
 * Windows или вызов не удался.
 */
internal fun currentNativeThreadId(): Int {
    // Non-Windows gives 0, the same value cancelSynchronousIo treats as nothing to cancel.
    if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) return 0
    return runCatching { Kernel32.INSTANCE.GetCurrentThreadId() }.getOrDefault(0)
}

/** Право доступа к потоку, которое нужно для `CancelSynchronousIo`. */
private const val THREAD_TERMINATE: Int = 0x0001

/**
 * Отменяет блокирующий синхронный ввод-вывод потока [threadId]. Звать
 * с другого потока. При [threadId] 0 или не на Windows ничего не делает.
 */
internal fun cancelSynchronousIo(threadId: Int) {
    if (threadId == 0) return
    if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) return
    runCatching {
        // A null handle returns from cancelSynchronousIo itself because runCatching is inline, so
        // no cancel is tried.
        val handle = Kernel32.INSTANCE.OpenThread(THREAD_TERMINATE, false, threadId)
            ?: return
        try {
            CancelIo.INSTANCE.CancelSynchronousIo(handle)
        } finally {
            // Closing in finally releases the handle even if the cancel call throws.
            Kernel32.INSTANCE.CloseHandle(handle)
        }
    }
}

/**
 * Повторяет [attempt], пока канал не открыт. Занятый канал ждём через
 * [waitBusy] не дольше [PipePatience.busyMillis], отсутствующий — через
 * [sleep] не дольше [PipePatience.absentMillis]; шаги ожидания не больше
 * соответствующего `*StepMillis`. Неудача или исчерпанное терпение — `null`.
 */
internal fun <T : Any> openWithPatience(
    patience: PipePatience,
    nowMillis: () -> Long,
    attempt: () -> Pair<PipeAttempt, T?>,
    waitBusy: (Long) -> Unit,
    sleep: (Long) -> Unit,
): T? {
    val start = nowMillis()
    while (true) {
        val (outcome, handle) = attempt()
        // Elapsed is measured after the attempt, so time spent inside attempt counts against
        // patience.
        val elapsed = nowMillis() - start
        when (outcome) {
            PipeAttempt.OPENED -> return handle
            PipeAttempt.FAILED -> return null
            PipeAttempt.BUSY -> {
                val left = patience.busyMillis - elapsed
                if (left <= 0) return null
                // With busyMillis 5000, elapsed 4800 and busyStepMillis 1000, the last wait is
                // 200.
                waitBusy(minOf(left, patience.busyStepMillis))
            }
            PipeAttempt.ABSENT -> {
                val left = patience.absentMillis - elapsed
                if (left <= 0) return null
                sleep(minOf(left, patience.absentStepMillis))
            }
        }
    }
}

/**
 * Именованная труба службы ([PipeSecurity.NAME]) через kernel32: [Server] на стороне службы,
 * [connect] на стороне окна. Вне Windows [connect] даёт `null` — служба считается не запущенной.
 */
object WindowsPipe {
    private const val BUFFER_BYTES = 64 * 1024

    /** Подключиться к службе, выжидая занятую или ещё не созданную трубу по [patience]. */
    fun connect(patience: PipePatience = PipePatience()): Connection? {
        val kernel = Kernel32.INSTANCE
        return openWithPatience(
            patience,
            nowMillis = { System.currentTimeMillis() },
            attempt = {
                val handle = kernel.CreateFile(
                    PipeSecurity.NAME, WinNT.GENERIC_READ or WinNT.GENERIC_WRITE, 0, null,
                    WinNT.OPEN_EXISTING, 0, null,
                )
                if (handle != null && handle != WinBase.INVALID_HANDLE_VALUE) {
                    PipeAttempt.OPENED to Connection(handle, serverSide = false)
                } else {
                    when (Native.getLastError()) {
                        WinError.ERROR_PIPE_BUSY -> PipeAttempt.BUSY to null
                        WinError.ERROR_FILE_NOT_FOUND -> PipeAttempt.ABSENT to null
                        else -> PipeAttempt.FAILED to null
                    }
                }
            },
            waitBusy = { kernel.WaitNamedPipe(PipeSecurity.NAME, it.toInt()) },
            sleep = { Thread.sleep(it) },
        )
    }

    /** Один экземпляр трубы: байтовые потоки поверх `ReadFile`/`WriteFile`. */
    class Connection internal constructor(
        private val handle: WinNT.HANDLE,
        private val serverSide: Boolean,
    ) : Closeable {
        private val closed = AtomicBoolean(false)

        val input: InputStream = object : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                val buffer = if (off == 0) b else ByteArray(len)
                val read = IntByReference()
                if (!Kernel32.INSTANCE.ReadFile(handle, buffer, len, read, null)) {
                    val error = Native.getLastError()
                    // The other end closed the pipe: end of stream.
                    if (error == WinError.ERROR_BROKEN_PIPE) return -1
                    throw IOException("ReadFile: ошибка $error")
                }
                if (read.value == 0) return -1
                if (buffer !== b) System.arraycopy(buffer, 0, b, off, read.value)
                return read.value
            }
        }

        val output: OutputStream = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                var done = 0
                while (done < len) {
                    val chunk = if (off + done == 0) b else b.copyOfRange(off + done, off + len)
                    val written = IntByReference()
                    if (!Kernel32.INSTANCE.WriteFile(handle, chunk, len - done, written, null)) {
                        throw IOException("WriteFile: ошибка ${Native.getLastError()}")
                    }
                    done += written.value
                }
            }

            override fun flush() {
                Kernel32.INSTANCE.FlushFileBuffers(handle)
            }
        }

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            if (serverSide) {
                // The client reads what was written before the pipe instance goes away.
                Kernel32.INSTANCE.FlushFileBuffers(handle)
                Kernel32.INSTANCE.DisconnectNamedPipe(handle)
            }
            Kernel32.INSTANCE.CloseHandle(handle)
        }
    }

    /** Сторона службы: каждый [accept] создаёт экземпляр трубы с [PipeSecurity.descriptor] и ждёт клиента. */
    class Server {
        private val security = WinBase.SECURITY_ATTRIBUTES().apply {
            val descriptor = PointerByReference()
            if (!SecurityDescriptors.INSTANCE.ConvertStringSecurityDescriptorToSecurityDescriptorW(
                    WString(PipeSecurity.descriptor()), 1, descriptor, null,
                )
            ) {
                throw IOException("дескриптор безопасности трубы не создан: ошибка ${Native.getLastError()}")
            }
            lpSecurityDescriptor = descriptor.value
            bInheritHandle = false
        }

        fun accept(): Connection {
            val kernel = Kernel32.INSTANCE
            val handle = kernel.CreateNamedPipe(
                PipeSecurity.NAME,
                WinBase.PIPE_ACCESS_DUPLEX,
                WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT,
                WinBase.PIPE_UNLIMITED_INSTANCES, BUFFER_BYTES, BUFFER_BYTES, 0, security,
            )
            if (handle == null || handle == WinBase.INVALID_HANDLE_VALUE) {
                throw IOException("CreateNamedPipe: ошибка ${Native.getLastError()}")
            }
            // A client that connected between CreateNamedPipe and ConnectNamedPipe is reported as
            // ERROR_PIPE_CONNECTED, which is a success.
            if (!kernel.ConnectNamedPipe(handle, null)) {
                val error = Native.getLastError()
                if (error != WinError.ERROR_PIPE_CONNECTED) {
                    kernel.CloseHandle(handle)
                    throw IOException("ConnectNamedPipe: ошибка $error")
                }
            }
            return Connection(handle, serverSide = true)
        }
    }

    /** advapi32: SDDL → дескриптор безопасности (в jna-platform этого вызова нет). */
    private interface SecurityDescriptors : StdCallLibrary {
        fun ConvertStringSecurityDescriptorToSecurityDescriptorW(
            sddl: WString,
            revision: Int,
            descriptor: PointerByReference,
            size: IntByReference?,
        ): Boolean

        companion object {
            val INSTANCE: SecurityDescriptors by lazy {
                Native.load("advapi32", SecurityDescriptors::class.java)
            }
        }
    }
}
