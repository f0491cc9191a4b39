package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.net.MirrorRing

// E-mail auth calls: each posts JSON to the current mirror, runs through viaMirror
// and checks the response with orThrow.
class ApiClient(
    private val mirrors: MirrorRing,
    private val http: HttpClient,
) {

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
}
