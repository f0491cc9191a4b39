package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import xyz.obnorel.client.net.MirrorRing

/**
 * Requests go to the ring's current mirror rather than a fixed host.
 */
class ApiClient(
    private val mirrors: MirrorRing,
    private val http: HttpClient,
) {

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

}
