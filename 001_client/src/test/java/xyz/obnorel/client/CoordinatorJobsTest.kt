/*
 * Drives AppCoordinator through its main jobs over the Harness wiring: session restore and
 * re-check, connecting from the panel or from the cache, disconnecting, in-place country and mode
 * changes, probe rounds and tunnel recovery. Each test scripts panel replies by route and calls
 * one coordinator method. It then checks the state flow, what the recording core was told to start
 * or switch, the request bodies sent, and the diagnostic events.
 */
package xyz.obnorel.client

import kotlinx.coroutines.runBlocking
import xyz.obnorel.client.diag.DiagEvent
import xyz.obnorel.client.diag.ConnectionLostReason
import xyz.obnorel.client.diag.DisconnectReason
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.selection.StayReason
import xyz.obnorel.client.state.AppState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class CoordinatorJobsTest {
    /**
     * Reduces the diagnostics buffer's snapshot to bare events, so tests can assert membership
     * without the wrapper fields.
     */
    private suspend fun Harness.events() = diag.snapshot().map { it.event }

    @Test
    fun `restores a saved session at start`() = runBlocking {
        val h = Harness()
        h.sessionRepo.setJwt("jwt"); h.sessionRepo.setDeviceToken("dt")
        h.panel.on(SESSION, 200 to sessionJson())
        // Nothing is loaded until restoreSession runs, so the coordinator starts signed out even
        // with tokens already stored.
        assertEquals(AppState.SignedOut, h.coordinator.state.value)
        h.coordinator.restoreSession()
        // An active subscription restores straight to Idle, and the expiry comes from the
        // session's subscription.expires_at.
        assertEquals(AppState.Idle, h.coordinator.state.value)
        assertEquals("2030-01-01T00:00:00Z", h.coordinator.subscriptionExpiresAt.value)
    }

    @Test
    fun `re-checks an unpaid restored session - paid now, with the panel's successor hint`() = runBlocking {
        val h = Harness()
        h.sessionRepo.setJwt("jwt"); h.sessionRepo.setDeviceToken("dt")
        h.panel.on(SESSION, 200 to sessionJson(active = false))
        h.coordinator.restoreSession()
        // An inactive subscription stops at SignedIn, and Idle is reached only after the re-check
        // sees it active.
        assertEquals(AppState.SignedIn, h.coordinator.state.value)
        // The extra fragment is spliced in right after the opening brace, which is why it ends
        // with a comma.
        h.panel.on(SESSION, 200 to sessionJson(extra = """"successor":{"url":"https://next.example"},"""))
        assertTrue(h.coordinator.recheckSubscription())
        assertEquals(AppState.Idle, h.coordinator.state.value)
        assertEquals("https://next.example", h.coordinator.successorUrl.value)
    }

    @Test
    fun `connects with the panel's config`() = runBlocking {
        val h = Harness().connected()
        assertEquals(AppState.Connected("n1"), h.coordinator.state.value)
        assertEquals(ConfigOrigin.Server, h.coordinator.configOrigin.value)
        // Only the chosen outbound's tag is started, even though the reply also lists n2-tcp.
        assertEquals(listOf("n1-tcp"), h.core.started)
        // This is the vnext address the outbound builder gives each tag, the tag plus .example.
        assertEquals("n1-tcp.example", h.coordinator.activeOutboundAddress())
        assertTrue(h.panel.bodies(CONNECT).single().contains("\"device_token\":\"dt\""))
        // A successful connect also stores the config in the cache, and the cache-fallback test
        // below relies on this.
        assertEquals("n1", h.cache.load()?.nodeId)
    }

    @Test
    fun `falls back to the cached config when the panel fails`() = runBlocking {
        val h = Harness().connected()
        h.coordinator.disconnect()
        h.panel.on(CONNECT, 503 to "busy")
        h.coordinator.connect()
        assertEquals(AppState.Connected("n1"), h.coordinator.state.value)
        val origin = assertIs<ConfigOrigin.Cache>(h.coordinator.configOrigin.value)
        // The stored time is the Harness clock's starting value, because the clock never moves
        // between the two connects.
        assertEquals(1_000_000L, origin.storedAtMillis)
        // The cached config is started through the core like a fresh one, which adds a second
        // start entry.
        assertEquals(listOf("n1-tcp", "n1-tcp"), h.core.started)
    }

    @Test
    fun `disconnects`() = runBlocking {
        val h = Harness().connected()
        h.coordinator.disconnect()
        assertEquals(AppState.Idle, h.coordinator.state.value)
        assertEquals(1, h.core.stops)
        assertEquals(null, h.coordinator.activeOutboundTag())
        // A user disconnect stops the core once, clears the active tag and records the USER
        // reason.
        assertTrue(DiagEvent.Disconnected(DisconnectReason.USER) in h.events())
    }

    @Test
    fun `switches country in place while connected`() = runBlocking {
        val h = Harness().connected()
        h.panel.on(CONNECT, 200 to connectJson("n2", "n2-tcp" to "n2"))
        assertEquals(CountrySwitch.SwitchedInPlace("n2"), h.coordinator.switchCountry("de"))
        // A country change while connected goes through switchActive rather than a restart, so
        // started still holds only n1-tcp.
        assertEquals(listOf("n2-tcp"), h.core.switched)
        assertEquals(AppState.Connected("n2"), h.coordinator.state.value)
        assertTrue(h.panel.bodies(CONNECT).last().contains("\"country\":\"de\""))
        // Asking for the same country again answers AlreadyThere with the node already in use.
        assertEquals(CountrySwitch.AlreadyThere("n2"), h.coordinator.switchCountry("de"))
    }

    @Test
    fun `probe round switches to a clearly faster node`() = runBlocking {
        val h = Harness(mapOf("n1-tcp" to 10.0, "n2-tcp" to 50.0)).connected()
        h.now += 120_000 // past the warmup
        h.panel.on("POST /api/app/v1/telemetry", 200 to "{}")
        h.coordinator.runProbeRound()
        // With min_gain_ratio 1.2 from sessionJson, 50 Mbps easily clears 10 × 1.2 = 12.
        // Confirm_samples 1 and zero cooldown let a single round decide.
        assertEquals(listOf("n2-tcp"), h.core.switched)
        assertEquals(AppState.Connected("n2"), h.coordinator.state.value)
        // Local speeds are keyed by node id through node_by_tag, while the switch event below uses
        // outbound tags.
        assertEquals(mapOf("n1" to 10.0, "n2" to 50.0), h.coordinator.localSpeeds.value)
        assertTrue(DiagEvent.SwitchPerformed("n1-tcp", "n2-tcp") in h.events())
        // The note quotes both measured speeds with one decimal and a decimal comma.
        assertEquals("по замеру: активный 10,0 Мбит/с, кандидат 50,0 Мбит/с", h.coordinator.lastSwitchNote)
    }

    @Test
    fun `probe round during warmup stays and reports telemetry`() = runBlocking {
        val h = Harness(mapOf("n1-tcp" to 10.0, "n2-tcp" to 50.0)).connected()
        h.panel.on("POST /api/app/v1/telemetry", 200 to "{}")
        // The clock is not advanced, so the round falls inside warmup, which the decision reports
        // as COOLDOWN with n2-tcp as the candidate.
        h.coordinator.runProbeRound()
        assertTrue(h.core.switched.isEmpty())
        assertTrue(DiagEvent.SwitchDeclined("n2-tcp", StayReason.COOLDOWN) in h.events())
        val body = assertNotNull(h.panel.bodies("POST /api/app/v1/telemetry").singleOrNull())
        assertTrue("\"device_token\":\"dt\"" in body && "\"net_type\":\"wifi\"" in body, body)
        // Telemetry goes out even when the round stays, and it reports each measurement by node id
        // with its Mbps and an ok outcome.
        assertTrue("{\"node_id\":\"n2\",\"mbps\":50.0,\"outcome\":\"ok\"}" in body, body)
    }

    @Test
    fun `a mode change reorders the live node's transports in place`() = runBlocking {
        val h = Harness().connected(config = connectJson("n1", "n1-tcp" to "n1", "n1-xhttp" to "n1", "n2-tcp" to "n2"))
        assertEquals(listOf("n1-tcp"), h.core.started)
        h.mode = ConnectionMode.STEADY
        // STEADY puts n1-xhttp first for the live node n1, so the core switches to it without
        // leaving the node. A repeat call finds nothing to change and returns false.
        assertTrue(h.coordinator.applyConnectionMode())
        assertEquals(listOf("n1-xhttp"), h.core.switched)
        assertEquals(AppState.Connected("n1"), h.coordinator.state.value)
        assertFalse(h.coordinator.applyConnectionMode())
    }

    @Test
    fun `a dropped tunnel is raised again under the panel's reconnect policy`() = runBlocking {
        val h = Harness().connected(sessionJson(extra = """"reconnect_policy":{"attempts":2,"backoff_seconds":[0]},"""))
        // Marking the core as not running is what checkTunnelAlive detects as a dropped tunnel.
        h.core.running = false
        h.coordinator.checkTunnelAlive()
        assertEquals(AppState.Connected("n1"), h.coordinator.state.value)
        // The zero backoff lets the restart happen at once, which adds a second start of the same
        // tag.
        assertEquals(listOf("n1-tcp", "n1-tcp"), h.core.started)
        assertTrue(DiagEvent.ConnectionLost(reason = ConnectionLostReason.CORE_ERROR) in h.events())
    }
}
