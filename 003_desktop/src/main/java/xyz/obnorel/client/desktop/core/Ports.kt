package xyz.obnorel.client.desktop.core

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Выделение свободных портов ядру.
 */
object Ports {

    /**
     * Кратковременно занимает [count] TCP-портов на петлевом адресе (порт 0),
     * читает присвоенные системой номера и освобождает все сокеты **до** выхода.
     *
     * Между закрытием и последующим `connect` ядра существует окно гонки: чужой процесс успевает
     * занять порт раньше ядра.
     *
     * [open] вынесен ради изоляции от окружения в тестах.
     *
     * @throws IllegalArgumentException если [count] отрицателен.
     */
    fun allocate(
        count: Int,
        open: () -> ServerSocket = ::loopbackSocket,
    ): List<Int> {
        require(count >= 0) { "count must not be negative" }
        val held = ArrayList<ServerSocket>(count)
        try {
            // All sockets stay open until the list is read, so the system cannot hand out the same
            // port twice. If open() fails midway, finally closes the ones already held.
            repeat(count) { held += open() }
            // Ports are read while still bound. A count of 0 yields an empty list.
            return held.map(ServerSocket::getLocalPort)
        } finally {
            // Ошибка close не должна затирать исходную ошибку основного тела.
            held.forEach { socket -> runCatching { socket.close() } }
        }
    }

    /**
     * Сокет на порту 0 с backlog 1 на петлевом адресе — номер порта выдаёт система.
     */
    internal fun loopbackSocket(): ServerSocket =
        ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    /**
     * Можно ли **слушать** порт прямо сейчас: `bind` прошёл — значит, порт свободен.
     * Сокет сразу закрывается.
     *
     * [open] вынесен ради изоляции от окружения в тестах.
     */
    fun isFree(port: Int, open: (Int) -> ServerSocket = ::loopbackSocketOn): Boolean {
        return try {
            // Closing at once keeps the check from holding the port. A bind failure is an
            // IOException and counts as busy.
            open(port).close()
            true
        } catch (_: IOException) {
            false
        }
    }

    /** То же окружение, что [loopbackSocket], но с явным портом — для проверки занятости. */
    internal fun loopbackSocketOn(port: Int): ServerSocket =
        ServerSocket(port, 1, InetAddress.getLoopbackAddress())

    /**
     * Принимает ли порт подключения: пробное TCP-соединение завершилось успехом.
     */
    fun accepts(port: Int, timeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MILLIS): Boolean = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeoutMillis)
        }
        true
    } catch (_: IOException) {
        false
    }

    /** Тайм-аут пробного соединения по умолчанию. */
    private const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 400
}

/** Пауза между опросами готовности по умолчанию. */
private const val DEFAULT_POLL_MILLIS = 50L

/**
 * Ждёт, пока порт начнёт принимать соединения, процесс завершится или выйдет время.
 */
fun awaitReady(
    isAccepting: () -> Boolean,
    isAlive: () -> Boolean,
    nowMillis: () -> Long,
    sleep: (Long) -> Unit,
    timeoutMillis: Long,
    pollMillis: Long = DEFAULT_POLL_MILLIS,
): ReadyOutcome {
    val deadline = nowMillis() + timeoutMillis
    // Readiness is checked first, and liveness before the deadline, so a dead process reports
    // PROCESS_DIED even past the timeout. At least one probe runs even with timeout 0.
    while (!isAccepting()) {
        if (!isAlive()) return ReadyOutcome.PROCESS_DIED
        if (nowMillis() >= deadline) return ReadyOutcome.TIMED_OUT
        sleep(pollMillis)
    }
    return ReadyOutcome.READY
}
