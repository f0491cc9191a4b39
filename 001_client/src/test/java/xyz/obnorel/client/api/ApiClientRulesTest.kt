/*
 * Pins ApiClient's HTTP rules against the Harness panel. A 401 triggers one refresh and one
 * replay, while a failed refresh or a caller-supplied bearer returns the 401 as is. Each error
 * status maps to its own ApiError type. Assertions read the panel's call log for route keys and
 * Authorization headers.
 */
package xyz.obnorel.client.api

import kotlinx.coroutines.runBlocking
import xyz.obnorel.client.DEVICES
import xyz.obnorel.client.Harness
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class ApiClientRulesTest {
    private val refresh = "POST /api/app/v1/auth/refresh"

    /**
     * A Harness with stored tokens but no connection, which is enough for authenticated calls.
     */
    private suspend fun signedIn() = Harness().apply { sessionRepo.setJwt("old"); sessionRepo.setDeviceToken("dt") }

    @Test
    fun `a 401 refreshes the token once and replays the request with the new one`() = runBlocking {
        val h = signedIn()
        h.panel.on("GET $DEVICES", 401 to "expired", 200 to """{"device_limit":3}""")
        h.panel.on(refresh, 200 to """{"access_token":"new","token_type":"bearer"}""")
        assertEquals(3, h.api.devices().deviceLimit)
        assertEquals("new", h.sessionRepo.jwt())
        // The refresh request itself still carries the old bearer; only the replay uses the new
        // one.
        assertEquals(listOf("Bearer old", "Bearer old", "Bearer new"), h.panel.calls.map { it.auth })
        assertEquals(listOf("GET $DEVICES", refresh, "GET $DEVICES"), h.panel.calls.map { it.key })
    }

    @Test
    fun `a failed refresh or a caller's own bearer hands the 401 back`() = runBlocking {
        val h = signedIn()
        h.panel.on("GET $DEVICES", 401 to "expired")
        h.panel.on(refresh, 401 to "revoked")
        assertFailsWith<ApiError.Unauthorized> { h.api.devices() }
        // A refused refresh leaves the stored token untouched.
        assertEquals("old", h.sessionRepo.jwt())
        h.panel.calls.clear()
        // An explicit bearer skips refresh and replay, so there is one call with that bearer.
        assertFailsWith<ApiError.Unauthorized> { h.api.devices(bearer = "mine") }
        assertEquals(listOf("Bearer mine"), h.panel.calls.map { it.auth })
    }

    @Test
    fun `error statuses map to typed errors`() = runBlocking {
        // 409 is split by body text into InstallInUse and DeviceLimitReached, and an unlisted
        // status such as 500 falls to Transport.
        val cases: List<Triple<Int, String, KClass<out ApiError>>> = listOf(
            Triple(401, "", ApiError.Unauthorized::class),
            Triple(402, "", ApiError.SubscriptionInactive::class),
            Triple(404, "", ApiError.NotFound::class),
            Triple(409, "install_in_use", ApiError.InstallInUse::class),
            Triple(409, "device_limit", ApiError.DeviceLimitReached::class),
            Triple(425, "", ApiError.NotConfirmed::class),
            Triple(429, "", ApiError.RateLimited::class),
            Triple(503, "", ApiError.Unavailable::class),
            Triple(500, "boom", ApiError.Transport::class),
        )
        for ((status, body, type) in cases) {
            // A fresh Harness per case keeps replies and call logs apart, and bearer b keeps a 401
            // from trying a refresh.
            val h = Harness()
            h.panel.on("GET $DEVICES", status to body)
            val e = assertFailsWith<ApiError> { h.api.devices(bearer = "b") }
            assertEquals(type, e::class, "HTTP $status")
        }
        val h = Harness()
        h.panel.on("GET $DEVICES", 500 to "boom")
        // The Transport detail joins status and body as "status: body".
        assertEquals("500: boom", assertIs<ApiError.Transport>(assertFailsWith<ApiError> { h.api.devices(bearer = "b") }).detail)
    }
}
