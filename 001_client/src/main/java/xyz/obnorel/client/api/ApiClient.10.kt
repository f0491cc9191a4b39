package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    baseUrls: List<String>,
    private val tokenProvider: suspend () -> String?,
    engine: HttpClientEngine? = null,
) {
    private val mirrors = MirrorRing(baseUrls)

    /**
     * An injected engine is used when one is passed; otherwise the default engine is used. Both
     * branches install the same JSON and timeout setup, so a change to one must be copied to the
     * other.
     */
    private val http = engine?.let { eng ->
        HttpClient(eng) {
            install(ContentNegotiation) { json(relaxedJson) }
            install(HttpTimeout) {
                // Each request is capped at 30 seconds in total.
                requestTimeoutMillis = 30_000
            }
        }
    } ?: HttpClient {
        install(ContentNegotiation) { json(relaxedJson) }
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
        }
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
                        items.forEach { it2 ->
                            add(buildJsonObject {
                                put("node_id", it2.nodeId)
                                put("mbps", it2.mbps)
                                put("outcome", it2.outcome)
                            })
                        }
                    }
                })
            }
        }.orThrow()
    }

}
