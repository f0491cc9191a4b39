package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    engineClient: HttpClient,
    private val deviceTokenProvider: suspend () -> String? = { null },
    private val onTokenRefreshed: suspend (String) -> Unit = {},
    private val appVersion: String? = null,
    /** Access-bearer аккаунта. */
    internal val tokenProvider: suspend () -> String?,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val http = engineClient.config {
        install(ContentNegotiation) { json(json) }
    }

    private val refreshLock = Mutex()

    constructor(
        baseUrl: String,
        engineClient: HttpClient,
        deviceTokenProvider: suspend () -> String? = { null },
        onTokenRefreshed: suspend (String) -> Unit = {},
        appVersion: String? = null,
        tokenProvider: suspend () -> String?,
    ) : this(MirrorRing(listOf(baseUrl)), engineClient, deviceTokenProvider, onTokenRefreshed,
        appVersion, tokenProvider)

    private suspend fun orThrow(response: HttpResponse): HttpResponse {
        if (response.status.isSuccess()) return response
        val detail = try {
            response.bodyAsText().take(256)
        } catch (e: CancellationException) {
            // Cancellation must propagate; only other read failures fall back to an empty detail.
            throw e
        } catch (e: Exception) {
            ""
        }
        throw when (response.status) {
            HttpStatusCode.Unauthorized -> ApiError.Unauthorized(detail)
            HttpStatusCode.PaymentRequired -> ApiError.SubscriptionInactive(detail)
            HttpStatusCode.NotFound -> ApiError.NotFound(detail)
            HttpStatusCode.Conflict ->
                if (detail.contains("install_in_use")) ApiError.InstallInUse(detail)
                else ApiError.DeviceLimitReached(detail)
            HttpStatusCode.TooEarly -> ApiError.NotConfirmed(detail)
            HttpStatusCode.ServiceUnavailable -> ApiError.Unavailable(detail)
            HttpStatusCode.TooManyRequests -> ApiError.RateLimited(detail)
            else -> ApiError.Transport("${response.status.value}: $detail")
        }
    }

    private suspend fun bearerFor(bearer: String?): String? =
        bearer ?: tokenProvider()

    private suspend fun authorized(
        explicitBearer: Boolean = false,
        block: suspend () -> HttpResponse,
    ): HttpResponse = viaMirror {
        val response = block()
        // A caller-supplied bearer is never refreshed, so its 401 goes straight back.
        if (response.status != HttpStatusCode.Unauthorized || explicitBearer) return@viaMirror response
        // Access протух: один refresh под замком, затем единственный перепрогон.
        val fresh = refreshLock.withLock {
            tokenProvider()?.also { onTokenRefreshed(it) }
        }
        // A null token returns the original 401; otherwise the block is retried once, and a second
        // 401 is returned as is.
        if (fresh == null) response
        else block()
    }

    /**
     * Пробует адреса по очереди; при ошибке переходит к следующему.
     * Если не ответил ни один — бросает первую ошибку.
     */
    private suspend fun <T> viaMirror(block: suspend () -> T): T {
        var first: Exception? = null
        // One attempt per mirror, rotating after each failure; with zero mirrors nothing runs and
        // the IllegalStateException is thrown.
        repeat(mirrors.size) {
            try {
                return block()
            } catch (e: Exception) {
                // Cancellation is rethrown before anything else, so a cancelled call neither
                // counts as a mirror failure nor moves on to the next address.
                if (e is CancellationException) throw e
                if (first == null) first = e
                mirrors.rotate()
            }
        }
        throw first ?: IllegalStateException("перебор адресов кончился без единой попытки")
    }
}
