package xyz.obnorel.client.selection

import xyz.obnorel.client.selection.SwitchDecision.Stay
import xyz.obnorel.client.selection.SwitchDecision.SwitchTo
import kotlin.test.Test
import kotlin.test.assertEquals

class DecideSwitchTest {
    private val policy = SwitchPolicyConfig(
        minGainRatio = 1.5, idleMinGainRatio = 1.2, confirmSamples = 2, cooldownMillis = 10_000,
        activeTrafficBytesPerSecond = 1, warmupMillis = 60_000, crossNodeMinGainRatio = 2.0,
    )
    private val ctx = SwitchContext(
        activeNodeId = "a-tcp", activeMbps = 10.0, lastSwitchAtMillis = 0, nowMillis = 1_000_000,
        trafficActive = false, consecutiveBetterSamples = 2, confirmedNodeId = "a-grpc",
        activeAgeMillis = 120_000, activeNode = "a",
    )
    private fun m(tag: String, mbps: Double, node: String = "a") = NodeMeasurement(tag, mbps, node)
    private fun decide(vararg ms: NodeMeasurement, c: SwitchContext = ctx) = decideSwitch(ms.toList(), c, policy)

    @Test
    fun `no working candidate other than the active one`() {
        assertEquals(Stay(StayReason.NO_BETTER_CANDIDATE), decide(m("a-tcp", 99.0), m("a-grpc", 0.0)))
    }

    @Test
    fun `cooldown after a switch and warmup of a fresh tunnel hold the best candidate`() {
        val cooling = ctx.copy(lastSwitchAtMillis = ctx.nowMillis - 5_000)
        assertEquals(Stay(StayReason.COOLDOWN, "a-grpc"), decide(m("a-grpc", 50.0), c = cooling))
        assertEquals(Stay(StayReason.COOLDOWN, "a-grpc"), decide(m("a-grpc", 50.0), c = ctx.copy(activeAgeMillis = 1)))
        assertEquals(SwitchTo("a-grpc"), decide(m("a-grpc", 50.0), c = ctx.copy(lastSwitchAtMillis = ctx.nowMillis - 10_000)))
    }

    @Test
    fun `gain ratio depends on traffic and on crossing nodes`() {
        assertEquals(SwitchTo("a-grpc"), decide(m("a-grpc", 12.0), m("a-xhttp", 11.0)))
        assertEquals(Stay(StayReason.GAIN_TOO_SMALL, "a-grpc"), decide(m("a-grpc", 12.0), c = ctx.copy(trafficActive = true)))
        val crossNode = ctx.copy(confirmedNodeId = "b-tcp")
        assertEquals(Stay(StayReason.GAIN_TOO_SMALL, "b-tcp"), decide(m("b-tcp", 19.0, "b"), c = crossNode))
        assertEquals(SwitchTo("b-tcp"), decide(m("b-tcp", 20.0, "b"), c = crossNode))
    }

    @Test
    fun `an active outbound without speed is an emergency that skips the gain check`() {
        assertEquals(SwitchTo("a-grpc"), decide(m("a-grpc", 0.5), c = ctx.copy(activeMbps = 0.0)))
    }

    @Test
    fun `a switch needs the same candidate confirmed enough times`() {
        assertEquals(Stay(StayReason.NOT_CONFIRMED, "a-grpc"), decide(m("a-grpc", 50.0), c = ctx.copy(consecutiveBetterSamples = 1)))
        assertEquals(Stay(StayReason.NOT_CONFIRMED, "a-grpc"), decide(m("a-grpc", 50.0), c = ctx.copy(confirmedNodeId = "x")))
    }
}
