package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    private val tokenProvider: suspend () -> String?,
) {
    private val http = HttpClient(OkHttp) {
        // Unknown response fields are skipped instead of failing decoding, so fields the server
        // adds do not break parsing.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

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

}
