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

class ApiClient(
    private val mirrors: MirrorRing,
    private val http: HttpClient,
) {
    suspend fun guestConfig(): ConnectResponse =
        viaMirror {
            orThrow(
                http.post("${mirrors.current()}/api/app/v1/guest-config") {
                    // Only the content type is set; this request sends no body.
                    contentType(ContentType.Application.Json)
                },
            ).body()
        }

    // Запускает Telegram-логин.
    suspend fun tgStart(platform: String, appVersion: String?): TgStartResponse =
        viaMirror {
            orThrow(
                http.post("${mirrors.current()}/api/app/v1/auth/tg/start") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        buildJsonObject {
                            put("platform", platform)
                            // A null version leaves the app_version key out entirely rather than
                            // sending JSON null.
                            appVersion?.let { put("app_version", it) }
                        },
                    )
                },
            ).body()
        }
}
