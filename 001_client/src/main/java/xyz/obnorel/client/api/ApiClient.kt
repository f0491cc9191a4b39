package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import xyz.obnorel.client.net.MirrorRing

/**
 * App-API client. Sends `Authorization: Bearer <token>` and `X-Device-Token` with its
 * requests and can refresh the access token through the refresh endpoint.
 */
class ApiClient(
    private val mirrors: MirrorRing,
    engineClient: HttpClient,
    private val deviceTokenProvider: suspend () -> String? = { null },
    private val onTokenRefreshed: suspend (String) -> Unit = {},
    private val appVersion: String? = null,
    /** Access-bearer аккаунта. */
    internal val tokenProvider: suspend () -> String?,
) {
    /**
     * Extra response fields are skipped when decoding, and null properties are left out when
     * encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val http = engineClient.config {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            // Each request is capped at 30 seconds in total.
            requestTimeoutMillis = 30_000
        }
    }

    /**
     * One-permit lock so concurrent `refreshToken` calls serialize (queue). Mutex is NOT
     * reentrant. Re-reading `tokenProvider()` inside the lock tells us what happened while
     * we waited:
     *  - token changed while we waited → another request already refreshed; replay with it.
     *  - token still the same → we're the one to refresh.
     *  - token already null → the user logged out while we waited; don't refresh a dead
     *    session.
     */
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

    private suspend fun HttpResponse.orThrow(): HttpResponse {
        val response = this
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

    /**
     * @param seen the access token the caller's original request was sent with, captured
     *   before waiting on the lock; if the current token differs, another caller already
     *   refreshed. `null` always forces a refresh.
     */
    internal suspend fun refreshToken(seen: String?): Boolean = refreshLock.withLock {
        // No token any more means the session is gone; a changed token means someone else
        // already refreshed while we queued.
        val current = tokenProvider() ?: return@withLock false
        if (seen != null && current != seen) return@withLock true

        // We hold the lock; hit the refresh endpoint.
        val deviceToken = deviceTokenProvider() ?: return@withLock false
        // The request carries the current access token. Other callers stay queued until this round
        // trip finishes.
        val resp = http.post("${mirrors.current()}/api/app/v1/auth/refresh") {
            header(HttpHeaders.Authorization, "Bearer $current")
            header("X-Device-Token", deviceToken)
        }
        // On failure no new token is handed to onTokenRefreshed.
        if (!resp.status.isSuccess()) return@withLock false
        val token = try {
            resp.body<TgExchangeResponse>().accessToken
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withLock false
        }
        // A blank token counts as failure, and onTokenRefreshed is not called.
        if (token.isNotBlank()) {
            // Runs before the lock is released, so the next queued caller's tokenProvider() read
            // happens after it.
            onTokenRefreshed(token)
            true
        } else false
    }

    /**
     * Runs [block]; on a 401 the stored token is refreshed once through [refreshToken]
     * and the request is replayed exactly once. A bearer attached by hand
     * ([explicitBearer]) is never refreshed.
     */
    private suspend fun authorized(
        explicitBearer: Boolean = false,
        block: suspend () -> HttpResponse,
    ): HttpResponse = viaMirror {
        // Read before the first request so refreshToken gets the token that request used.
        val seen = if (explicitBearer) null else tokenProvider()
        val response = block()
        // A caller-supplied bearer is never refreshed, so its 401 goes straight back.
        if (response.status != HttpStatusCode.Unauthorized || explicitBearer) return@viaMirror response
        // Access протух: один refresh под замком, затем единственный перепрогон.
        // A failed refresh returns the original 401 response; nothing is thrown. After a refresh
        // the block is retried once, and a second 401 is returned as is.
        if (refreshToken(seen)) block() else response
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

    /**
     * Fetches the [GeoResponse] from the current mirror, adding the bearer header when one is available.
     */
    suspend fun geo(): GeoResponse = authorized {
        // The mirror is read inside the block, so each request targets whichever mirror is current
        // when it runs.
        http.get("${mirrors.current()}/api/app/v1/geo") {
            // A null token sends no Authorization header at all, never an empty bearer.
            bearerFor(null)?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
    }.orThrow().body()

    suspend fun session(metered: Boolean, bearer: String? = null) = authorized(bearer != null) {
        // The mirror ring is read on every call, so each request goes to whichever mirror is
        // current at that moment.
        http.get("${mirrors.current()}/api/app/v1/session") {
            bearerFor(bearer)?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // A null token leaves the header off rather than sending an empty value.
            deviceTokenProvider()?.let { header("X-Device-Token", it) }
            appVersion?.takeIf { it.isNotBlank() }?.let { header("X-App-Version", it) }
            // Sent in the query string as "true" or "false".
            parameter("metered", metered)
        }
    }.orThrow().body<SessionResponse>()

    // Registers this device with the current mirror. A bearer, when one is
    // resolved, is sent as an Authorization header; `moveProofs` are sent as
    // `move_proofs`, at most two of them.
    suspend fun registerDevice(
        platform: String,
        installId: String,
        appVersion: String?,
        bearer: String? = null,
        moveProofs: List<String> = emptyList(),
        handlesInstallInUse: Boolean = false,
    ): DeviceRegisterResponse {
        val r =
            authorized(explicitBearer = bearer != null) {
                // The mirror base is read when the request is built, not when the client is
                // created.
                http.post("${mirrors.current()}/api/app/v1/devices") {
                    bearerFor(bearer)?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    contentType(ContentType.Application.Json)
                    setBody(
                        buildJsonObject {
                            put("platform", platform)
                            put("install_id", installId)
                            // A null version omits the key instead of sending JSON null.
                            appVersion?.let { put("app_version", it) }
                            // False is never sent; the key is either true or absent.
                            if (handlesInstallInUse) {
                                put("handles_install_in_use", true)
                            }
                            // An empty list leaves the key out rather than sending an empty array.
                            if (moveProofs.isNotEmpty()) {
                                put(
                                    "move_proofs",
                                    buildJsonArray {
                                        // Only the first two proofs are sent, in list order; any
                                        // further ones are dropped without an error.
                                        moveProofs.take(MAX_MOVE_PROOFS).forEach { add(JsonPrimitive(it)) }
                                    },
                                )
                            }
                        },
                    )
                }
            }
        return r.orThrow().body()
    }

    /** `GET /api/app/v1/devices` on the current mirror. */
    suspend fun devices(bearer: String? = null): DevicesResponse =
        authorized(explicitBearer = bearer != null) {
            // The mirror is read when this block runs, so each request goes to whichever mirror is
            // current then.
            http.get(mirrors.current() + "/api/app/v1/devices") {
                // The Authorization header is only sent when a token is available.
                bearerFor(bearer)?.let { header("Authorization", "Bearer $it") }
            }
        }.orThrow().body()

    /** `DELETE /api/app/v1/devices/{deviceId}` — device revocation. */
    suspend fun revokeDevice(deviceId: Long, bearer: String? = null) {
        authorized(explicitBearer = bearer != null) {
            // The base URL is read inside the block, so each run targets whichever mirror is
            // current at that moment.
            http.delete("${mirrors.current()}/api/app/v1/devices/$deviceId") {
                // No Authorization header is sent when bearerFor yields null.
                bearerFor(bearer)?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }.orThrow()
    }

    /** `POST /api/app/v1/trial` — trial activation. */
    suspend fun activateTrial(): TrialActivationResponse =
        authorized {
            http.post("${mirrors.current()}/api/app/v1/trial") {
                // The token is fetched for every request, and a null token sends the request
                // without an Authorization header.
                tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
            }
        }.orThrow().body()

    suspend fun nodes(netType: String, asn: String?, region: String?): NodesResponse =
        authorized {
            http.get {
                // The mirror base is read each time this block runs, so the request goes to
                // whichever mirror is current then.
                url("${mirrors.current()}/api/app/v1/nodes")
                // The token is fetched for each attempt, so a refreshed one is used on retry.
                tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                parameter("net_type", netType)
                // A null filter leaves its query parameter out entirely rather than sending it
                // empty.
                asn?.let { parameter("asn", it) }
                region?.let { parameter("region", it) }
            }
        }.orThrow().body()

    /** Posts the connect request for a node and reads the ConnectResponse; optional fields are sent only when set. */
    suspend fun connect(nodeId: String, deviceToken: String, netType: String, asn: String?, region: String?, country: String? = null): ConnectResponse {
        // The host is read from mirrors.current() when this block runs, so whichever mirror is
        // current then serves the request.
        val r = authorized { http.post("${mirrors.current()}/api/app/v1/connect") {
            // A null token sends the request without an Authorization header rather than an empty
            // bearer value.
            tokenProvider()?.let { header("Authorization", "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("node_id", nodeId); put("device_token", deviceToken)
                // Null optional fields are omitted from the body, not sent as JSON null.
                if (country != null) put("country", country)
                put("net_type", netType); asn?.let { put("asn", it) }; region?.let { put("region", it) }
            })
        } }.orThrow()
        return r.body()
    }

    /**
     * POST /telemetry — reports the device's network type and the measured
     * per-node results. The bearer token is only sent when one is available.
     */
    suspend fun telemetry(
        deviceToken: String,
        netType: String,
        asn: String?,
        region: String?,
        items: List<TelemetryItemDto>,
    ) {
        authorized {
            // The base URL is read from the mirror ring on every call, not fixed at construction.
            http.post("${mirrors.current()}/api/app/v1/telemetry") {
                tokenProvider()?.let { header("Authorization", "Bearer $it") }
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("device_token", deviceToken)
                    put("net_type", netType)
                    // A null asn or region leaves its key out of the body instead of sending a
                    // JSON null.
                    asn?.let { put("asn", it) }
                    region?.let { put("region", it) }
                    putJsonArray("items") {
                        items.forEach { item ->
                            add(buildJsonObject {
                                put("node_id", item.nodeId)
                                put("mbps", item.mbps)
                                put("outcome", item.outcome)
                            })
                        }
                    }
                })
            }
        }.orThrow()
    }

    suspend fun guestConfig(): ConnectResponse =
        viaMirror {
            http.post("${mirrors.current()}/api/app/v1/guest-config") {
                // Only the content type is set; this request sends no body.
                contentType(ContentType.Application.Json)
            }.orThrow().body()
        }

    // Запускает Telegram-логин.
    suspend fun tgStart(platform: String, appVersion: String?): TgStartResponse =
        viaMirror {
            http.post("${mirrors.current()}/api/app/v1/auth/tg/start") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("platform", platform)
                        // A null version leaves the app_version key out entirely rather than
                        // sending JSON null.
                        appVersion?.let { put("app_version", it) }
                    },
                )
            }.orThrow().body()
        }

    // E-mail auth calls: each posts JSON to the current mirror, runs through viaMirror
    // and checks the response with orThrow.
    /**
     * Nothing from the response is returned to the caller.
     */
    suspend fun emailRequest(email: String) {
        viaMirror {
            // mirrors.current() is read inside the viaMirror block, so each run of the block uses
            // whichever mirror is current at that moment.
            http.post("${mirrors.current()}/api/auth/email/request") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("email", email) })
            }.orThrow()
        }
    }

    /**
     * The body is decoded only after orThrow has checked the response.
     */
    suspend fun emailVerify(email: String, code: String): TgExchangeResponse = viaMirror {
        http.post("${mirrors.current()}/api/auth/email/verify") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("email", email); put("code", code) })
        }.orThrow().body<TgExchangeResponse>()
    }

    /** Link the Telegram account to the signed-in account using the login [code].
     *  The user's own token authorizes it. */
    suspend fun tgLink(code: String): LinkResponse =
        authorized {
            // The base URL is read from the mirror ring on each call, so the request goes to
            // whichever mirror is current then.
            http.post(mirrors.current() + "/api/app/v1/auth/tg/link") {
                // A null token sends the request with no Authorization header at all, not an empty
                // bearer value.
                tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
                // Sends {"code": "<code>"} as the JSON body.
                setBody(buildJsonObject { put("code", code) })
            }
        }.orThrow().body()

    suspend fun tgExchange(code: String): TgExchangeResponse = viaMirror {
        // The mirror is read inside the block, so each run uses whichever mirror is current then.
        http.post("${mirrors.current()}/api/app/v1/auth/tg/exchange") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("code", code) })
        }.orThrow().body()
    }
}

// Upper bound on the number of move proofs.
internal const val MAX_MOVE_PROOFS = 2
