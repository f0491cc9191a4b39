package xyz.obnorel.client.api

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode

/**
 * Runs [block]; on a 401 the stored token is refreshed once through [refreshToken]
 * and the request is replayed exactly once. A bearer attached by hand
 * ([explicitBearer]) is never refreshed.
 */
internal suspend fun ApiClient.authorized(
  explicitBearer: Boolean,
  block: suspend () -> HttpResponse,
): HttpResponse {
  // Read before the first request so refreshToken gets the token that request used.
  val seen = if (explicitBearer) null else tokenProvider()
  val first = block()
  if (explicitBearer || first.status != HttpStatusCode.Unauthorized) return first
  // A failed refresh returns the original 401 response; nothing is thrown.
  return if (refreshToken(seen)) block() else first
}
