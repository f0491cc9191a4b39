package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    private val tokenProvider: suspend () -> String?,
    private val http: HttpClient,
) {

    /** `DELETE /api/app/v1/devices/{deviceId}` — device revocation. */
    suspend fun revokeDevice(deviceId: Long, bearer: String? = null) {
        orThrow(
            authorized(explicitBearer = bearer != null) {
                // The base URL is read inside the block, so each run targets whichever mirror is
                // current at that moment.
                http.delete("${mirrors.current()}/api/app/v1/devices/$deviceId") {
                    // No Authorization header is sent when bearerFor yields null.
                    bearerFor(bearer)?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
            },
        )
    }

    /** `POST /api/app/v1/trial` — trial activation. */
    suspend fun activateTrial(): TrialActivationResponse =
        orThrow(
            authorized {
                http.post("${mirrors.current()}/api/app/v1/trial") {
                    // The token is fetched for every request, and a null token sends the request
                    // without an Authorization header.
                    tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    contentType(ContentType.Application.Json)
                }
            },
        ).body()
}
