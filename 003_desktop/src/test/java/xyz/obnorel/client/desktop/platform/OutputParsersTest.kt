/*
 * Feeds captured output of route print, netsh and reg query to the parsers and checks the values
 * drawn from it. It also checks the pure helpers that pick a default route, a free adapter name
 * and a TUN subnet.
 */
package xyz.obnorel.client.desktop.platform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Parsers of `route print`, `netsh` and `reg query` output (Windows tools, sample output). */
class OutputParsersTest {
    @Test
    fun `route print gives the IPv4 default routes and the lowest metric wins`() {
        val routePrint = """
            IPv4 Route Table
            ===========================================================================
            Active Routes:
            Network Destination        Netmask          Gateway       Interface  Metric
                      0.0.0.0          0.0.0.0      192.168.1.1    192.168.1.20     35
                      0.0.0.0          0.0.0.0      10.0.0.1        10.0.0.5        25
                      0.0.0.0          0.0.0.0         On-link     172.19.0.1        5
                    127.0.0.0        255.0.0.0         On-link         127.0.0.1    331
        """.trimIndent()
        val routes = parseDefaultRoutes(routePrint)
        assertEquals(listOf(DefaultRoute("192.168.1.1", "192.168.1.20", 35), DefaultRoute("10.0.0.1", "10.0.0.5", 25)), routes)
        // The lowest metric wins: 25 beats 35.
        assertEquals(DefaultRoute("10.0.0.1", "10.0.0.5", 25), chooseDefaultRoute(routes))
    }

    @Test
    fun `netsh route and interface tables`() {
        val ipv4 = """
            Publish  Type      Met  Prefix                    Idx  Gateway/Interface Name
            -------  --------  ---  ------------------------  ---  ------------------------
            No       Manual    0    0.0.0.0/0                  12  192.168.1.1
            No       System    256  127.0.0.0/8                 1  Loopback Pseudo-Interface 1
        """.trimIndent()
        assertEquals(12, parseDefaultRouteInterfaceIndex(ipv4, "192.168.1.1"))
        assertNull(parseDefaultRouteInterfaceIndex(ipv4, "10.0.0.1"))
        assertEquals(listOf(Ipv4DefaultRoute(12, "192.168.1.1", 0)), parseIpv4DefaultRoutes(ipv4))
        val routes = listOf(Ipv4DefaultRoute(12, "192.168.1.1", 0), Ipv4DefaultRoute(7, "10.0.0.1", 25))
        // renderIpv4State and parseIpv4State must round-trip a list of routes unchanged.
        assertEquals(routes, parseIpv4State(renderIpv4State(routes)))
        assertEquals(
            listOf(Ipv6DefaultRoute(7, "fe80::1", 256)),
            parseIpv6DefaultRoutes("No       Manual    256  ::/0                        7  fe80::1\nNo  Manual  256  ::/0  9  Teredo"),
        )
        val interfaces = """
            Idx     Met         MTU          State                Name
            ---  ----------  ----------  ------------  ---------------------------
             12          25        1500  connected     Беспроводная  сеть
             31           5        1400  connected     opendoor0
        """.trimIndent()
        // The table shows the name with two spaces, yet the lookup with one space still matches,
        // so runs of spaces in names count as one.
        assertEquals(12, parseInterfaceIndexByName(interfaces, "Беспроводная сеть"))
        assertEquals("opendoor0", parseInterfaceNameByIndex(interfaces, 31))
        val addresses = "Configuration for interface \"Ethernet\"\n    IP Address:  192.168.1.20\n\n" +
            "Configuration for interface \"opendoor0\"\n    IP Address:  172.19.0.1\n"
        // The address is matched inside the block headed by the interface's quoted name.
        assertEquals("opendoor0", parseInterfaceNameByAddress(addresses, "172.19.0.1"))
    }

    @Test
    fun `reg query values and connection names`() {
        val query = "\r\nHKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\r\n" +
            "    ProxyEnable    REG_DWORD    0x1\r\n    ProxyServer    REG_SZ    127.0.0.1:1081\r\n"
        // Value names match regardless of case, so proxyserver finds ProxyServer; the result keeps
        // both type and data.
        assertEquals(RegValue("REG_SZ", "127.0.0.1:1081"), parseRegQuery(query, "proxyserver"))
        assertNull(parseRegQuery(query, "ProxyOverride"))
        val names = "HKEY_LOCAL_MACHINE\\...\\{A}\\Connection\n    Name    REG_SZ    Ethernet\n" +
            "HKEY_LOCAL_MACHINE\\...\\{B}\\Connection\n    Name    REG_SZ    opendoor0\n"
        val taken = parseConnectionNames(names)
        // Every Name value under a Connection key is collected.
        assertEquals(setOf("Ethernet", "opendoor0"), taken)
        // opendoor0 is taken, so the next numbered name is chosen.
        assertEquals("opendoor1", chooseFreeAdapterName("opendoor0", taken, 4))
    }

    @Test
    fun `the TUN subnet skips occupied prefixes`() {
        assertEquals(TUN_SUBNET_CANDIDATES[1], pickTunSubnet(TUN_SUBNET_CANDIDATES, listOf("172.19.0.0/24")))
        assertNull(pickTunSubnet(TUN_SUBNET_CANDIDATES, listOf("0.0.0.0/0")))
    }
}
