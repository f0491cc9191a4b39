package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    private val http: HttpClient,
) {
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
                                        moveProofs.take(2).forEach { add(JsonPrimitive(it)) }
                                    },
                                )
                            }
                        },
                    )
                }
            }
        return orThrow(r).body()
    }

}
