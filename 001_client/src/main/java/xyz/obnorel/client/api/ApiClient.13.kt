package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    private val tokenProvider: suspend () -> String?,
    private val http: HttpClient,
) {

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

}
