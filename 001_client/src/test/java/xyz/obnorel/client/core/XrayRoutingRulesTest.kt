package xyz.obnorel.client.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import xyz.obnorel.client.core.XrayConfig.BLOCK_OUTBOUND_TAG
import xyz.obnorel.client.core.XrayConfig.DIRECT_OUTBOUND_TAG
import xyz.obnorel.client.core.XrayConfig.DNS_OUTBOUND_TAG
import kotlin.test.Test
import kotlin.test.assertEquals

class XrayRoutingRulesTest {
    private val tun = listOf(TunnelEntry.NamedTun("od", 1400, "tun"))
    private val obs = listOf(OutboundConfig("n1-tcp", JsonObject(emptyMap())), OutboundConfig("n1-grpc", JsonObject(emptyMap())))
    private fun JsonObject.out() = this["outboundTag"]!!.jsonPrimitive.content
    private fun JsonObject.list(key: String) = this[key]?.jsonArray?.map { it.jsonPrimitive.content }

    @Test
    fun `tunnelled routing blocks node addresses first and tunnels listed domains before direct ones`() {
        val rules = XrayConfig.routingRules(
            tun, obs, "n1-tcp", probePorts = mapOf("n1-grpc" to 9000), tunnelled = true, telegramOnly = false,
            routing = RuRouting(RuRoutingProfile.NORMAL, directDomains = listOf("ru"), tunnelDomains = listOf("x.ru")),
            nodeAddresses = listOf("203.0.113.9"),
        )
        assertEquals(
            listOf("n1-grpc", BLOCK_OUTBOUND_TAG, DNS_OUTBOUND_TAG, DIRECT_OUTBOUND_TAG, BLOCK_OUTBOUND_TAG,
                DIRECT_OUTBOUND_TAG, "n1-tcp", DIRECT_OUTBOUND_TAG, "n1-tcp"),
            rules.map { it.out() },
        )
        assertEquals(listOf("probe-in-n1-grpc"), rules[0].list("inboundTag"))
        assertEquals(listOf("203.0.113.9"), rules[1].list("ip"))
        assertEquals(listOf("x.ru"), rules[6].list("domain"))
        assertEquals(listOf("ru"), rules[7].list("domain"))
    }

    @Test
    fun `telegram-only tunnels Telegram and sends the rest direct, and NONE routing adds no sections`() {
        val tg = XrayConfig.routingRules(
            tun, obs, "n1-tcp", emptyMap(), tunnelled = true, telegramOnly = true,
            routing = RuRouting(RuRoutingProfile.NORMAL, directDomains = listOf("ru")), nodeAddresses = listOf("203.0.113.9"),
        )
        assertEquals(listOf(DNS_OUTBOUND_TAG, DIRECT_OUTBOUND_TAG, "n1-tcp", "n1-tcp", DIRECT_OUTBOUND_TAG), tg.map { it.out() })
        val proxy = XrayConfig.routingRules(
            listOf(TunnelEntry.LocalProxy(8080, 1080)), obs, "n1-tcp", emptyMap(), tunnelled = false,
            telegramOnly = false, routing = RuRouting(RuRoutingProfile.NONE, directDomains = listOf("ru")), apiPort = 10085,
        )
        assertEquals(listOf(XrayConfig.API_OUTBOUND_TAG, XrayConfig.ACTIVE_OUTBOUND_TAG), proxy.map { it.out() })
    }
}
