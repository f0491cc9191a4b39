package xyz.obnorel.client.api

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.net.MirrorRing

/**
 * App-API client. Sends `Authorization: Bearer <token>` and `X-Device-Token` with its
 * requests and can refresh the access token through the refresh endpoint.
 */
class ApiClient(
    private val mirrors: MirrorRing,
    @PublishedApi internal val tokenProvider: suspend () -> String?,
    private val deviceTokenProvider: suspend () -> String?,
    private val onTokenRefreshed: suspend (String) -> Unit,
) {
    private val http = Http.create()

    /**
     * One-permit lock so concurrent `refreshToken` calls serialize (queue). Mutex is NOT
     * reentrant. Re-reading `tokenProvider()` inside the lock tells us what happened while
     * we waited:
     *  - token changed while we waited → another request already refreshed; replay with it.
     *  - token still the same → we're the one to refresh.
     *  - token already null → the user logged out while we waited; don't refresh a dead
     *    session.
     */
    private val refreshLock = Mutex()

    /**
     * @param seen the access token the caller's original request was sent with, captured
     *   before waiting on the lock; if the current token differs, another caller already
     *   refreshed. `null` always forces a refresh.
     */
    internal suspend fun refreshToken(seen: String?): Boolean = refreshLock.withLock {
        // No token any more means the session is gone; a changed token means someone else
        // already refreshed while we queued.
        val current = tokenProvider() ?: return@withLock false
        if (seen != null && current != seen) return@withLock true

        // We hold the lock; hit the refresh endpoint.
        val deviceToken = deviceTokenProvider() ?: return@withLock false
        // The request carries the current access token. Other callers stay queued until this round
        // trip finishes.
        val resp = http.post("${mirrors.current()}/api/app/v1/auth/refresh") {
            header(HttpHeaders.Authorization, "Bearer $current")
            header("X-Device-Token", deviceToken)
        }
        // On failure no new token is handed to onTokenRefreshed.
        if (!resp.status.isSuccess()) return@withLock false
        val token = try {
            resp.body<TgExchangeResponse>().accessToken
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withLock false
        }
        // A blank token counts as failure, and onTokenRefreshed is not called.
        if (token.isNotBlank()) {
            // Runs before the lock is released, so the next queued caller's tokenProvider() read
            // happens after it.
            onTokenRefreshed(token)
            true
        } else false
    }
}
