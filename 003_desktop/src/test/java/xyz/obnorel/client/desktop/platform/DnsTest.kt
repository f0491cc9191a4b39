/*
 * Covers DNS lookups made outside the system resolver. DnsWire encodes queries and parses replies,
 * DirectDnsResolver asks servers in order through a DnsTransport, and FallbackResolver wraps a
 * system InetAddressResolver. Replies are built by hand in the wire layout, so the id, flags and
 * answer records can be set for each case. The transport is faked to record every server and
 * protocol it is asked for.
 */
package xyz.obnorel.client.desktop.platform

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolver.LookupPolicy
import java.util.concurrent.CountDownLatch
import java.util.stream.Stream
import kotlin.streams.toList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DnsTest {
    /** A reply to [query] with [flags] and one A record per address (name as a pointer to the question). */
    private fun reply(query: ByteArray, flags: Int, vararg addresses: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            // The reply reuses the query's two-byte id so that the id check passes.
            write(query, 0, 2)
            // 0x8000 sets the response bit. flags adds an rcode in the low bits or, as 0x0200, the
            // truncation bit.
            writeShort(0x8000 or flags)
            // One question, one answer per address, and no authority or additional records.
            writeShort(1); writeShort(addresses.size); writeShort(0); writeShort(0)
            // Copies the question section unchanged from just after the 12-byte header.
            write(query, 12, query.size - 12)
            for (address in addresses) {
                // Each answer holds a pointer to the name at offset 12, type A, class IN, a
                // 60-second TTL and a four-byte address.
                writeShort(0xC00C); writeShort(DnsWire.TYPE_A); writeShort(1); writeInt(60); writeShort(4)
                write(InetAddress.getByName(address).address)
            }
        }
        return bytes.toByteArray()
    }

    private class FakeTransport(val udp: (ByteArray) -> ByteArray, val tcp: (ByteArray) -> ByteArray = udp) : DnsTransport {
        /**
         * Records "udp port" or "tcp port" for each call, in call order, for the assertions.
         */
        val asked = mutableListOf<String>()
        override fun udp(server: InetSocketAddress, query: ByteArray, timeoutMillis: Int): ByteArray {
            asked += "udp ${server.port}"
            return udp(query)
        }
        override fun tcp(server: InetSocketAddress, query: ByteArray, timeoutMillis: Int): ByteArray {
            asked += "tcp ${server.port}"
            return tcp(query)
        }
    }

    private val servers = listOf(5301, 5302).map { InetSocketAddress(InetAddress.getLoopbackAddress(), it) }

    @Test
    fun `the JVM takes the fallback provider from META-INF services, pointed at loopback here`() {
        // The first lookup makes the JVM load its resolver provider.
        InetAddress.getByName("localhost")
        assertTrue(FallbackDnsStats.providerActive)
        assertTrue(DirectDnsResolver.DEFAULT_SERVERS.all { it.address.isLoopbackAddress })
    }

    @Test
    fun `wire format checks id, answer flag and rcode`() {
        val query = DnsWire.query(0x1234, "example.com.", DnsWire.TYPE_A)
        // The question bytes after the 12-byte header: "example.com." becomes 7 example 3 com 0,
        // 13 bytes in all, with the length bytes printed as numbers.
        assertEquals("7example3com0", String(query, 12, 13).map { if (it.code < 32) it.code.toString() else it }.joinToString(""))
        val answer = DnsWire.parse(reply(query, 0, "203.0.113.5"), 0x1234, "example.com", DnsWire.TYPE_A)
        assertEquals(listOf("203.0.113.5"), answer.addresses.map { it.hostAddress })
        // rcode 3 reads as no such name, and rcode 2 throws IOException. A reply whose id differs
        // from the expected one is rejected as well.
        assertTrue(DnsWire.parse(reply(query, 3), 0x1234, "example.com", DnsWire.TYPE_A).noSuchName)
        assertFailsWith<IOException> { DnsWire.parse(reply(query, 2), 0x1234, "example.com", DnsWire.TYPE_A) }
        assertFailsWith<IOException> { DnsWire.parse(reply(query, 0), 0x4321, "example.com", DnsWire.TYPE_A) }
        // An empty label between two dots is refused.
        assertFailsWith<IllegalArgumentException> { DnsWire.query(1, "bad..name", DnsWire.TYPE_A) }
    }

    @Test
    fun `direct resolver moves past a failing server and retries a truncated answer over tcp`() {
        var first = true
        // The first UDP call fails, the second returns only the truncation bit, and the TCP call
        // gives the address.
        val transport = FakeTransport(
            udp = { q -> if (first) { first = false; throw IOException("timeout") } else reply(q, 0x0200) },
            tcp = { q -> reply(q, 0, "203.0.113.9") },
        )
        val found = DirectDnsResolver(servers, transport = transport).resolve("example.com", v4 = true, v6 = false)
        assertEquals(listOf("203.0.113.9"), found.map { it.hostAddress })
        // 5301 fails and 5302 answers truncated, so the retry goes to 5302 over TCP rather than on
        // to another server.
        assertEquals(listOf("udp 5301", "udp 5302", "tcp 5302"), transport.asked)
    }

    /**
     * Test resolver whose forward answer comes from a lambda; reverse lookups always fail.
     */
    private class SystemResolver(val answer: () -> List<InetAddress>) : InetAddressResolver {
        override fun lookupByName(host: String, lookupPolicy: LookupPolicy): Stream<InetAddress> = answer().stream()
        override fun lookupByAddress(addr: ByteArray) = throw UnknownHostException()
    }

    private val v4 = LookupPolicy.of(LookupPolicy.IPV4)
    private val ours = listOf(InetAddress.getByAddress("example.com", byteArrayOf(203.toByte(), 0, 113, 1)))

    @Test
    fun `fallback answers when the system fails or hangs, and leaves local names to the system`() {
        val failing = SystemResolver { throw UnknownHostException("example.com") }
        // The system resolver throws, so the direct lookup supplies the answer.
        assertEquals(ours, FallbackResolver(failing, hedgeMillis = 1_000) { _, _, _ -> ours }.lookupByName("example.com", v4).toList())

        val hanging = CountDownLatch(1)
        // Blocks on the latch. With hedgeMillis = 50 the direct answer must come back while the
        // system call is still waiting, and countDown afterwards releases that thread.
        val slow = SystemResolver { hanging.await(); emptyList() }
        assertEquals(ours, FallbackResolver(slow, hedgeMillis = 50) { _, _, _ -> ours }.lookupByName("example.com", v4).toList())
        hanging.countDown()

        val system = listOf(InetAddress.getLoopbackAddress())
        var directAsked = false
        // The direct lambda flags any call to it. The flag stays false because the system answers
        // both the .local name and the ordinary one.
        val local = FallbackResolver(SystemResolver { system }) { _, _, _ -> directAsked = true; ours }
        assertEquals(system, local.lookupByName("printer.local", v4).toList())
        assertEquals(system, local.lookupByName("example.com", v4).toList())
        assertTrue(!directAsked)
        // Both resolvers fail, so the lookup throws UnknownHostException.
        assertFailsWith<UnknownHostException> {
            FallbackResolver(failing, hedgeMillis = 1_000) { _, _, _ -> emptyList() }.lookupByName("example.com", v4)
        }
    }
}
