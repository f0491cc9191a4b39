/*
 * Measures download throughput from a server endpoint through a SOCKS proxy chosen by port. The
 * suspend entry point reads the device token and optional bearer token, builds the URL, then hands
 * the blocking network work to a daemon thread and awaits a CompletableDeferred that the thread
 * completes. On that thread, execute issues the OkHttp call and may retry once, then readWindow
 * streams the body until end of stream, deadline or cancellation. Each attempt builds its own
 * client from one shared base, carrying that attempt's proxy, timeouts and listener.
 */
package xyz.obnorel.client.desktop.probe

import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import xyz.obnorel.client.probe.DownloadSample
import xyz.obnorel.client.probe.ProbeHttpException

/**
 * baseUrl, jwt and deviceToken are read again on every download; proxyFor and nanoTime can be
 * replaced, for example to make timing deterministic.
 */
class DesktopProbeDownload(
    private val baseUrl: () -> String,
    private val jwt: suspend () -> String?,
    private val deviceToken: suspend () -> String?,
    private val proxyFor: (Int) -> Proxy? = ::localSocksProxy,
    private val connectTimeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MILLIS,
    private val nanoTime: () -> Long = System::nanoTime,
) {

    /**
     * Замер скачивания через прокси на порту [port]. Само чтение идёт на отдельном
     * daemon-потоке ([startReader]); [Job] вызывающей корутины передаётся туда, и его
     * отмена прерывает чтение между порциями данных.
     */
    suspend fun download(port: Int, bytes: Long, warmupBytes: Long, timeoutMillis: Long): DownloadSample {
        // A missing device token fails with IllegalStateException before any network work, while a
        // missing jwt only drops the Authorization header.
        val token = deviceToken() ?: error("замер без токена устройства")
        val authorization = jwt()?.let { "Bearer $it" }
        val url = buildUrl(bytes)
        val currentJob = coroutineContext.job
        // Checking here avoids starting a thread for a coroutine that is already cancelled.
        currentJob.ensureActive()
        val outcome = CompletableDeferred<DownloadSample>()
        startReader(
            outcome,
            url,
            port,
            authorization,
            token,
            currentJob,
            socketTimeoutFor(timeoutMillis),
            warmupBytes,
            timeoutMillis,
        )
        // If the caller is cancelled, await throws at once, while the thread keeps running until
        // its next job check.
        return outcome.await()
    }

    private fun startReader(
        outcome: CompletableDeferred<DownloadSample>,
        url: java.net.URI,
        port: Int,
        authorization: String?,
        deviceToken: String,
        job: Job,
        socketTimeoutMillis: Int,
        warmupBytes: Long,
        budgetMillis: Long,
    ) {
        Thread({
            var call: Call? = null
            val response = try {
                // register keeps the latest Call, so after a retry the finally block cancels the
                // second call.
                execute(url, port, authorization, deviceToken, socketTimeoutMillis, job) { call = it }
            } catch (error: Throwable) {
                outcome.completeExceptionally(error)
                return@Thread
            }
            try {
                outcome.complete(readWindow(response, job, warmupBytes, budgetMillis))
            } catch (error: Throwable) {
                outcome.completeExceptionally(error)
            } finally {
                call?.cancel()
                runCatching { response.close() }
            }
        }, "probe-download-$port").apply { isDaemon = true }.start()
    }

    private fun readWindow(
        response: Response,
        job: Job,
        warmupBytes: Long,
        budgetMillis: Long,
    ): DownloadSample {
        // A non-2xx status completes the outcome exceptionally, and the finally block still closes
        // the response.
        if (response.code !in 200..299) throw ProbeHttpException(response.code)
        val buffer = ByteArray(BUFFER_BYTES)
        val started = nanoTime()
        val deadline = started + budgetMillis * NANOS_PER_MILLI
        var total = 0L
        var steadyBytes = 0L
        // Zero here means warmup has not finished yet; with warmupBytes of zero or less, timing
        // starts with the request.
        var steadyStartedAt = if (warmupBytes <= 0L) started else 0L
        val input = response.body.byteStream()
        try {
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (steadyStartedAt == 0L) {
                    // With warmupBytes 100 KiB and full 32 KiB reads, the fourth read brings total
                    // to 128 KiB and starts the clock; that read counts as warmup, and only later
                    // reads add to steadyBytes.
                    if (total >= warmupBytes) steadyStartedAt = nanoTime()
                } else {
                    steadyBytes += read
                }
                // The deadline is checked only between reads, so one read that blocks can overrun
                // the budget by up to the socket timeout.
                if (nanoTime() >= deadline) break
                job.ensureActive()
            }
        } catch (error: java.io.IOException) {
            // A cancelled job turns the error into CancellationException; otherwise a partial body
            // still yields a sample, and only a failure with zero bytes read is rethrown.
            job.ensureActive()
            if (total <= 0L) throw error
        }
        val finishedAt = nanoTime()
        // Falls back to the whole transfer when the body ended before warmup did or no bytes
        // arrived after warmup.
        return if (steadyStartedAt != 0L && steadyBytes > 0L) {
            DownloadSample(steadyBytes, millisBetween(steadyStartedAt, finishedAt))
        } else {
            DownloadSample(total, millisBetween(started, finishedAt))
        }
    }

    /**
     * Set once request headers are written; execute reads it after a failure to learn whether the
     * request reached the server.
     */
    private class RequestSent : okhttp3.EventListener() {
        @Volatile
        var sent = false

        override fun requestHeadersEnd(call: Call, request: Request) {
            sent = true
        }
    }

    private fun execute(
        url: java.net.URI,
        port: Int,
        authorization: String?,
        deviceToken: String,
        socketTimeoutMillis: Int,
        job: Job,
        register: (Call) -> Unit,
    ): Response {
        val firstAttempt = RequestSent()
        try {
            val call = newCall(url, port, authorization, deviceToken, socketTimeoutMillis, firstAttempt)
            register(call)
            return call.execute()
        } catch (error: java.io.IOException) {
            // A retry happens only when the headers were already sent, the error is not an
            // InterruptedIOException (which includes socket timeouts) and the job is still active.
            // Errors from the second attempt always propagate.
            if (!firstAttempt.sent || error is InterruptedIOException || job.isCancelled) throw error
        }
        // A fresh listener, so the flag only reflects this attempt.
        val call = newCall(url, port, authorization, deviceToken, socketTimeoutMillis, RequestSent())
        register(call)
        return call.execute()
    }

    private fun newCall(
        url: java.net.URI,
        port: Int,
        authorization: String?,
        deviceToken: String,
        socketTimeoutMillis: Int,
        listener: okhttp3.EventListener,
    ): Call {
        val client = BASE_CLIENT.newBuilder()
            .proxy(proxyFor(port))
            .connectTimeout(connectTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(socketTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .eventListener(listener)
            .build()
        val request = Request.Builder()
            .url(url.toString())
            .get()
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-store")
            .header("Connection", "close")
            .apply { authorization?.let { header("Authorization", it) } }
            .header("X-Device-Token", deviceToken)
            .build()
        return client.newCall(request)
    }

    private fun buildUrl(bytes: Long): java.net.URI {
        // A non-positive size is sent as 1.
        val size = if (bytes > 0L) bytes else 1L
        // Trailing slashes are trimmed so joining with the path yields exactly one slash.
        return java.net.URI("${baseUrl().trimEnd('/')}$PATH?size_bytes=$size")
    }

    internal companion object {
        private const val PATH = "/api/app/v1/probe-object"
        private const val BUFFER_BYTES = 32 * 1024
        private const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 5_000
        private const val NANOS_PER_MILLI = 1_000_000L

        /**
         * Запас сверх бюджета замера для таймаута одного read() по сети: таймаут сокета
         * равен `timeoutMillis` + запас, чтобы не обрывать медленный, но живой замер
         * внутри окна.
         */
        private const val SOCKET_TIMEOUT_GRACE_MILLIS = 1_000L

        /** Нижняя граница таймаута сокета. */
        private const val MIN_SOCKET_TIMEOUT_MILLIS = 1_000L

        internal fun socketTimeoutFor(budgetMillis: Long): Int {
            // For example, a budget of 10_000 gives 11_000; a negative budget counts as 0 and
            // gives 1_000; the result is capped at Int.MAX_VALUE.
            val capped = (budgetMillis.coerceAtLeast(0L) + SOCKET_TIMEOUT_GRACE_MILLIS)
                .coerceAtMost(Int.MAX_VALUE.toLong())
            return capped.coerceAtLeast(MIN_SOCKET_TIMEOUT_MILLIS).toInt()
        }

        internal fun millisBetween(startedAt: Long, finishedAt: Long): Long =
            ((finishedAt - startedAt) / NANOS_PER_MILLI).coerceAtLeast(1L)

        /**
         * Единый клиент замера на процесс:
         * - только HTTP/1.1;
         * - [ConnectionPool] не держит простаивающих соединений;
         * - [Dns] не резолвит имена локально: имя цели уходит через SOCKS-прокси;
         * - повтор при сбое соединения выключен.
         */
        private val BASE_CLIENT: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
                .retryOnConnectionFailure(false)
                .dns(NoLocalDns)
                .build()
        }

        fun localSocksProxy(port: Int): Proxy =
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))

        private object NoLocalDns : Dns {
            // If proxyFor returns null, the request has no proxy and fails here, because this
            // resolver never returns any address.
            override fun lookup(hostname: String): List<InetAddress> =
                throw UnknownHostException("замер не разбирает имена сам: $hostname")
        }
    }
}
