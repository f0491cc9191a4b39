/*
 * Checks the DTO-to-config mappers. Out-of-range numbers are clamped or replaced, unknown strings
 * fall back to NONE, and raw outbound JSON passes through unchanged.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import xyz.obnorel.client.core.RuRoutingProfile
import xyz.obnorel.client.selection.CountryOption
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MappersTest {
    @Test
    fun `switch policy is clamped at the boundary`() {
        // Ratios 0.5 and 3.0 both come out 1.0. Zero confirm samples become 1, cooldown -5 becomes
        // 0, a traffic threshold of 0 becomes 1, and 7 seconds become 7_000 ms.
        val c = SwitchPolicyDto(0.5, 3.0, 0, -5, activeTrafficBytesPerSecond = 0, confirmIntervalSeconds = 7).toConfig()
        assertEquals(listOf(1.0, 1.0), listOf(c.minGainRatio, c.idleMinGainRatio))
        assertEquals(listOf(1L, 0L, 1L, 7_000L), listOf(c.confirmSamples.toLong(), c.cooldownMillis, c.activeTrafficBytesPerSecond, c.confirmIntervalMillis))
        // Without a cross-node ratio the config gets 1.25, and a given 0.8 is lifted to the 1.5
        // minimum gain.
        assertEquals(1.25, c.crossNodeMinGainRatio)
        assertEquals(1.5, SwitchPolicyDto(1.5, 1.0, 1, 0, crossNodeMinGainRatio = 0.8).toConfig().crossNodeMinGainRatio)
    }

    @Test
    fun `probe plan and reconnect policy`() {
        // A NaN timeout is replaced rather than carried through, and the 30-second interval
        // becomes 30_000 ms.
        assertEquals(ProbePlan(1000, 500, 1000, 30_000, 1), ProbePlanDto(0, 1000, 800, Double.NaN, 30).toPlan())
        assertEquals(2_500L, ProbePlanDto(3, 10, timeoutSeconds = 2.5, intervalSeconds = 0).toPlan().timeoutMillis)
        assertEquals(ReconnectPolicy.NONE, null.toPolicy())
        // Negative attempts and backoff entries clamp to 0, and backoff seconds become
        // milliseconds.
        assertEquals(ReconnectPolicy(0, listOf(0, 2_000)), ReconnectPolicyDto(-1, listOf(-3, 2)).toPolicy())
    }

    @Test
    fun `countries, outbounds and routing`() {
        // An infinite speed is dropped to null, and role whitelist sets whitelistEntry.
        assertEquals(CountryOption("DE", "de", null, whitelistEntry = true), CountryDto("DE", "de", mbps = Double.POSITIVE_INFINITY, role = "whitelist").toOption())
        val raw = Json.parseToJsonElement("""{"tag":"n1-tcp","protocol":"vless"}""").jsonObject
        assertEquals(raw, raw.toOutboundConfig().config)
        // An empty object cannot become an outbound config.
        assertFailsWith<IllegalStateException> { JsonObject(emptyMap()).toOutboundConfig() }
        // An unknown profile name falls back to NONE, whatever countries come with it.
        assertEquals(RuRoutingProfile.NONE, RoutingDto("weird", listOf("ru")).toRouting().profile)
        assertEquals(RuRoutingProfile.WHITELIST, RoutingDto("whitelist").toRouting().profile)
    }
}
