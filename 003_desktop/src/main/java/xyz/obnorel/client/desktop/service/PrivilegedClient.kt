package xyz.obnorel.client.desktop.service

import xyz.obnorel.client.core.OutboundConfig
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Клиент привилегированных операций через ОС-службу (десктоп).
 *
 * Владеет каналом, поэтому закрытие объекта закрывает и канал. Запросы идут по одному
 * на выделенном потоке. Ошибки возвращаются [Result].
 */
class PrivilegedClient(
    private val link: PrivilegedLink,
    private val askTimeoutMillis: Long = DEFAULT_ASK_TIMEOUT_MILLIS,
    private val cancelIo: (ioThreadId: Int) -> Unit = ::cancelSynchronousIo,
) : Closeable {

    /**
     * Все операции с каналом — на ОДНОМ выделенном потоке-демоне. Так при таймауте
     * известно, чьё зависшее чтение отменять через [cancelIo].
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "privileged-client-io").apply { isDaemon = true }
    }

    /** Нативный id потока [io]; ноль, пока поток ещё не выполнил ни одного запроса. */
    @Volatile
    private var ioThreadId: Int = 0

    /** Причина, по которой канал сломан после неответившей службы; пока она задана,
     *  новые запросы сразу завершаются ошибкой. */
    @Volatile
    private var broken: String? = null

    /**
     * The service's detail string is dropped; only success or failure reaches the caller.
     */
    fun routesBypass(addresses: List<String>): Result<Unit> = ask(ServiceRequest.RoutesBypass(addresses)).map { }

    fun tunnelUp(spec: TunnelSpec): Result<Unit> = ask(ServiceRequest.TunnelUp(spec)).map { }

    fun routesDefault(): Result<Unit> = ask(ServiceRequest.RoutesDefault).map { }

    fun tunnelDown(): Result<Unit> = ask(ServiceRequest.TunnelDown).map { }

    fun switchActive(outbound: OutboundConfig): Result<Unit> = ask(ServiceRequest.SwitchActive(outbound)).map { }

    fun routesClear(): Result<Unit> = ask(ServiceRequest.RoutesClear).map { }

    fun killSwitchOn(layer: KillSwitchLayer): Result<Unit> = ask(ServiceRequest.KillSwitchOn(layer)).map { }

    fun killSwitchOff(layer: KillSwitchLayer): Result<Unit> = ask(ServiceRequest.KillSwitchOff(layer)).map { }

    private fun ask(request: ServiceRequest): Result<String> = runCatching {
        // error() throws inside runCatching, so a broken link becomes Result.failure without
        // touching io.
        broken?.let { error("канал к службе закрыт: $it") }
        val future = io.submit(
            Callable {
                // Запоминаем нативный id потока, чтобы при таймауте отменить его чтение.
                if (ioThreadId == 0) ioThreadId = currentNativeThreadId()
                writeFrame(link.output, renderRequest(request))
                // Any frame that is not a Payload, such as end of stream, counts as no answer.
                val response = when (val frame = readFrame(link.input)) {
                    is Frame.Payload -> parseResponse(frame.text)
                    else -> error("служба не ответила")
                }
                when (response) {
                    is ServiceResponse.Ok -> response.detail
                    is ServiceResponse.Hello -> response.serviceVersion
                    is ServiceResponse.Refused -> throw ServiceRefusedException(
                        "служба отказала: ${response.reason} ${response.detail}".trim(),
                    )
                }
            },
        )
        try {
            // Waits at most askTimeoutMillis; the default 360_000 ms is 6 minutes per request,
            // handshake not included.
            future.get(askTimeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Служба не ответила за таймаут: канал помечается сломанным, и следующие
            // запросы по нему уже не идут.
            val detail = "служба не ответила за $askTimeoutMillis мс на ${request::class.simpleName}"
            // Mark the link broken first: a reply that arrives late could otherwise be read as the
            // answer to the next request, so every later ask now fails at once.
            broken = detail
            // 1) Отменяем задачу с прерыванием потока.
            future.cancel(true)
            // 2) Отменяем зависшее чтение потока [io], если его id уже известен.
            runCatching { ioThreadId.takeIf { it != 0 }?.let { cancelIo(it) } }
            // 3) Закрываем канал.
            runCatching { link.close() }
            error(detail)
        } catch (e: ExecutionException) {
            // Unwrap so the caller's Result holds ServiceRefusedException or the original I/O
            // error, not the executor's wrapper.
            throw e.cause ?: e
        }
    }

    /**
     * The link may already be closed after a timeout, so errors from closing it again are ignored;
     * shutdownNow then interrupts a request still running on io.
     */
    override fun close() {
        runCatching { link.close() }
        io.shutdownNow()
    }

    companion object {
        /** Потолок ожидания одной операции по умолчанию — 6 минут. */
        const val DEFAULT_ASK_TIMEOUT_MILLIS: Long = 360_000L

        /**
         * Пробует дозвониться до службы и пройти рукопожатие, разделяя «нет службы» и «она
         * тут, но не та». [connect] по умолчанию подключается к именованной трубе Windows.
         * Владение каналом переходит в результат.
         */
        fun open(
            connect: () -> PrivilegedLink? = { WindowsPipe.connect()?.asLink() },
        ): ServiceLink {
            // Both a throwing connect() and a null link mean the service is not running.
            val link = runCatching { connect() }.getOrNull()
                ?: return ServiceLink.Unavailable(ServiceProblem.NOT_RUNNING)
            val reply = runCatching {
                // 3 — версия протокола клиента.
                writeFrame(link.output, renderRequest(ServiceRequest.Hello(PROTOCOL_VERSION)))
                readFrame(link.input)
            }
            // The handshake runs on the caller's thread without the ask timeout; any write or read
            // error closes the link.
            val reason = reply.exceptionOrNull()
            return if (reason != null) {
                link.close()
                ServiceLink.Unavailable(ServiceProblem.NOT_RUNNING, reason.message.orEmpty())
            } else when (val frame = reply.getOrNull()) {
                is Frame.Payload -> when (val answer = parseResponse(frame.text)) {
                    is ServiceResponse.Hello -> if (answer.protocol == PROTOCOL_VERSION) {
                        // Only this path keeps the link open; ownership passes to the client, and
                        // every other branch closes it.
                        ServiceLink.Ready(PrivilegedClient(link), answer.serviceVersion)
                    } else {
                        link.close()
                        ServiceLink.Unavailable(ServiceProblem.WRONG_VERSION, answer.serviceVersion)
                    }
                    is ServiceResponse.Refused -> {
                        link.close()
                        // A refusal for protocol mismatch is reported as WRONG_VERSION, like a
                        // Hello with another protocol number.
                        val mismatch = answer.reason == Refusal.PROTOCOL_MISMATCH
                        val problem = if (mismatch) ServiceProblem.WRONG_VERSION else ServiceProblem.REFUSED
                        ServiceLink.Unavailable(problem, answer.detail)
                    }
                    is ServiceResponse.Ok -> {
                        link.close()
                        ServiceLink.Unavailable(ServiceProblem.BROKEN, "ответ без версии")
                    }
                }
                else -> {
                    link.close()
                    ServiceLink.Unavailable(ServiceProblem.BROKEN, "служба не поздоровалась")
                }
            }
        }

        /** Есть ли на этой машине отвечающая служба с тем же протоколом. Открытый канал
         *  сразу закрывается. */
        fun isAvailable(connect: () -> PrivilegedLink? = { WindowsPipe.connect()?.asLink() }): Boolean =
            when (val link = open(connect)) {
                is ServiceLink.Ready -> {
                    // Closing the client also closes the link and stops its io thread.
                    link.client.close()
                    true
                }
                is ServiceLink.Unavailable -> false
            }
    }
}

/** Оборачивает подключение к именованной трубе в канал протокола службы. */
fun WindowsPipe.Connection.asLink(): PrivilegedLink = object : PrivilegedLink {
    // Each access goes straight to the connection, so the link holds no streams of its own.
    override val input: InputStream get() = this@asLink.input
    override val output: OutputStream get() = this@asLink.output
    override fun close() = this@asLink.close()
}
