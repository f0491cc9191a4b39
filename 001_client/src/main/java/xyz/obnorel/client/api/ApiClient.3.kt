package xyz.obnorel.client.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import xyz.obnorel.client.net.MirrorRing

class ApiClient(
    private val mirrors: MirrorRing,
    private val http: HttpClient,
) {
    /**
     * Fetches the [GeoResponse] from the current mirror, adding the bearer header when one is available.
     */
    suspend fun geo(): GeoResponse = authorized {
        // The mirror is read inside the block, so each request targets whichever mirror is current
        // when it runs.
        http.get("${mirrors.current()}/api/app/v1/geo") {
            // A null token sends no Authorization header at all, never an empty bearer.
            bearerFor(null)?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
    }.orThrow().body()
}
