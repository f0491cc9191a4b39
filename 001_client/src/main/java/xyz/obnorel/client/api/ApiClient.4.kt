package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    /** Supplies the device token sent as `X-Device-Token`; may return null. */
    private val deviceTokenProvider: suspend () -> String?,
    /** The client version sent as `X-App-Version` when it isn't blank. */
    private val appVersion: String? = null,
    private val http: HttpClient,
) {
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

}
