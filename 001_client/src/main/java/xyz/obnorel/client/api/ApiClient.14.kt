package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.net.MirrorRing

class ApiClient(private val mirrors: MirrorRing) {

    /**
     * Extra response fields are skipped when decoding, and null properties are left out when
     * encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val http = HttpClient {
        install(ContentNegotiation) { json(json) }
    }

    suspend fun tgExchange(code: String): TgExchangeResponse = viaMirror {
        // The mirror is read inside the block, so each run uses whichever mirror is current then.
        http.post("${mirrors.current()}/api/app/v1/auth/tg/exchange") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("code", code) })
        }.orThrow().body()
    }
}
