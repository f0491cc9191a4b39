/*
 * Builds xray configs with DesktopXrayConfig.tunnelConfig and checks the resulting JSON by tags
 * and their order, in two layouts. Without a TUN adapter there are only loopback proxy, probe and
 * API inbounds, an extra "active" outbound, and no dns section. With an adapter the config gains a
 * tun-in inbound, binds outbounds to the direct interface and appends direct, dns and block
 * outbounds. Its DNS list keeps the direct server only while a direct route is available.
 */
package xyz.obnorel.client.desktop.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.RuRoutingProfile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopXrayConfigTest {
    private val outbounds = listOf("a", "b").map {
        OutboundConfig(it, buildJsonObject { put("tag", it); put("protocol", "vless") })
    }
    private val routing = RuRouting(RuRoutingProfile.NORMAL, directDomains = listOf("example.ru"))

    /**
     * Lists the tag of each object in the array under key, in array order, so the assertions also
     * check ordering. A missing key or tag throws.
     */
    private fun JsonObject.tags(key: String) = this[key]!!.jsonArray.map { it.jsonObject["tag"]!!.jsonPrimitive.content }

    @Test
    fun `proxy entry gives loopback http, socks, probe and api inbounds and no tun`() {
        val config = DesktopXrayConfig.tunnelConfig(
            1081, 1080, outbounds, "b", mapOf("a" to 2001, "b" to 2002), apiPort = 2003,
        )
        assertEquals(listOf("api-in", "sysproxy-http-in", "sysproxy-socks-in", "probe-in-a", "probe-in-b"), config.tags("inbounds"))
        assertTrue(config["inbounds"]!!.jsonArray.all { it.jsonObject["listen"]!!.jsonPrimitive.content == "127.0.0.1" })
        // "active" comes first, ahead of the given outbounds in their given order.
        assertEquals(listOf("active", "a", "b"), config.tags("outbounds"))
        assertNull(config["dns"])
    }

    @Test
    fun `tun entry binds outbounds to the direct interface and section routing needs a direct path`() {
        val tun = TunAdapter("opendoor0", 1400)
        val config = DesktopXrayConfig.tunnelConfig(
            1081, 1080, outbounds, "a", tun = tun, routing = routing, directInterface = "Ethernet",
        )
        val tunIn = config["inbounds"]!!.jsonArray.map { it.jsonObject }.single { it["tag"]!!.jsonPrimitive.content == "tun-in" }
        assertEquals("opendoor0", tunIn["settings"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        assertEquals(1400, tunIn["settings"]!!.jsonObject["mtu"]!!.jsonPrimitive.content.toInt())
        // The first outbound is a, and its streamSettings.sockopt.interface must name the direct
        // interface passed in.
        val a = config["outbounds"]!!.jsonArray.first().jsonObject
        assertEquals("Ethernet", a["streamSettings"]!!.jsonObject["sockopt"]!!.jsonObject["interface"]!!.jsonPrimitive.content)
        assertEquals(listOf("a", "b", "opendoor-direct", "opendoor-dns", "opendoor-block"), config.tags("outbounds"))
        // Looks in dns.servers for an object entry with the direct server address. Plain string
        // entries are skipped by the safe cast.
        fun directDns(c: JsonObject) = (c["dns"]!!.jsonObject["servers"] as JsonArray)
            .any { (it as? JsonObject)?.get("address")?.jsonPrimitive?.content == "77.88.8.8" }
        assertTrue(directDns(config))
        // With the routes kill switch on there is no direct path: the section rules are dropped.
        val killed = DesktopXrayConfig.tunnelConfig(
            1081, 1080, outbounds, "a", tun = tun, routing = routing,
            directInterface = "Ethernet", directRouteAvailable = false,
        )
        assertFalse(directDns(killed))
    }
}
