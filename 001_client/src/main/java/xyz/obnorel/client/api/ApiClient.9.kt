package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    private val tokenProvider: suspend () -> String?,
    private val http: HttpClient,
) {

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

}
