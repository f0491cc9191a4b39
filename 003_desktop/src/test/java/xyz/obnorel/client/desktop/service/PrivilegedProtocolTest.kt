/*
 * Runs the privileged service protocol end to end. A client talks over piped streams to
 * serveConnection, which drives a PrivilegedSession on its own thread, and RecordingOps records
 * which system operations ran and in what order. The cases cover the hello handshake, the required
 * order of requests, refusals flattened to one line, rollback when the connection ends,
 * length-prefixed framing, and tunnel_up field checks through parseRequest and renderRequest.
 */
package xyz.obnorel.client.desktop.service

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.core.OutboundConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PrivilegedProtocolTest {

    /** Records every op; the one named [failing] fails with a two-line message. */
    private class RecordingOps(private val failing: String? = null) : PrivilegedOps {
        /**
         * Synchronized because the server thread appends while the test thread reads the list
         * after join.
         */
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

        private fun op(name: String): Result<Unit> {
            calls += name
            // The message contains a newline so the test can check that the refusal reaching the
            // client is on one line.
            return if (name == failing) Result.failure(IllegalStateException("netsh упал\nвторая строка")) else Result.success(Unit)
        }

        override fun tunnelUp(spec: TunnelSpec) = op("tunnel_up").map { spec.adapterName }
        override fun tunnelDown() = op("tunnel_down")
        override fun killSwitchOn(layer: KillSwitchLayer) = op("on:${layer.wire}")
        override fun killSwitchOff(layer: KillSwitchLayer) = op("off:${layer.wire}")
        override fun routesBypass(addresses: List<String>) = op("bypass:${addresses.joinToString()}")
        override fun routesDefault() = op("routes_default")
        override fun routesClear() = op("routes_clear")
    }

    private val spec = TunnelSpec(
        outbounds = listOf(OutboundConfig("node-a", buildJsonObject { put("tag", "node-a"); put("protocol", "vless") })),
        activeTag = "node-a", httpPort = 20001, socksPort = 20002, probePorts = mapOf("node-a" to 20003),
        adapterName = "opendoor0", mtu = 1500,
    )

    /** A client link and the thread serving the other end with a fresh session over [ops]. */
    private fun serve(ops: PrivilegedOps): Pair<PrivilegedLink, Thread> {
        // There is one pipe per direction, and each buffers 1 shl 16 = 65536 bytes, so a frame up
        // to that size can be written before the other side reads it.
        val toService = PipedOutputStream()
        val serviceIn = PipedInputStream(toService, 1 shl 16)
        val toClient = PipedOutputStream()
        val clientIn = PipedInputStream(toClient, 1 shl 16)
        val server = thread {
            // Closing toClient once serveConnection returns lets the client's reads reach end of
            // stream instead of blocking.
            serveConnection(serviceIn, toClient, PrivilegedSession(ops, serviceVersion = "9.9.9-test"))
            toClient.close()
        }
        val link = object : PrivilegedLink {
            override val input: InputStream = clientIn
            override val output: OutputStream = toService
            // Closing toService ends the server's input, and the session then rolls back before
            // serveConnection returns.
            override fun close() = toService.close()
        }
        return link to server
    }

    @Test
    fun `session keeps the order, reports failures on one line and rolls back when the client goes`() {
        val ops = RecordingOps(failing = "routes_default")
        val (link, server) = serve(ops)
        val ready = assertIs<ServiceLink.Ready>(PrivilegedClient.open { link })
        assertEquals("9.9.9-test", ready.serviceVersion)
        val client = ready.client

        // tunnel_up before any routes_bypass is refused OUT_OF_ORDER, and so is a second bypass
        // after the first one succeeded.
        assertContains(client.tunnelUp(spec).exceptionOrNull()!!.message!!, "OUT_OF_ORDER")
        // A host name is refused FIELD_INVALID, while the address literal on the next line is
        // accepted.
        assertContains(client.routesBypass(listOf("example.com")).exceptionOrNull()!!.message!!, "FIELD_INVALID")
        assertTrue(client.routesBypass(listOf("203.0.113.7")).isSuccess)
        assertContains(client.routesBypass(listOf("203.0.113.8")).exceptionOrNull()!!.message!!, "OUT_OF_ORDER")
        assertTrue(client.tunnelUp(spec).isSuccess)
        assertTrue(client.killSwitchOn(KillSwitchLayer.WFP).isSuccess)
        // routes_default is the op RecordingOps fails, so the client gets a
        // ServiceRefusedException with OPERATION_FAILED, and the two-line message arrives folded
        // onto one line.
        val failure = client.routesDefault().exceptionOrNull()
        assertIs<ServiceRefusedException>(failure)
        assertContains(failure.message!!, "OPERATION_FAILED")
        assertFalse('\n' in failure.message!!)

        client.close()
        // The bounded wait makes a session that never ends fail the isAlive check rather than hang
        // the test.
        server.join(10_000)
        assertFalse(server.isAlive)
        // Refused requests never reach ops: only the four accepted calls appear before the
        // rollback.
        assertEquals(
            listOf(
                "bypass:203.0.113.7", "tunnel_up", "on:wfp", "routes_default",
                // rollback: kill switch off, tunnel down, routes cleared
                "off:routes", "off:firewall", "tunnel_down", "routes_clear",
            ),
            ops.calls,
        )
    }

    @Test
    fun `a client with no service or another protocol gets no ready link`() {
        assertEquals(ServiceLink.Unavailable(ServiceProblem.NOT_RUNNING), PrivilegedClient.open { null })
        val unknownFirst = ByteArrayOutputStream()
        serveConnection(frames("""{"op":"tunnel_down"}"""), unknownFirst, PrivilegedSession(RecordingOps(), "1"))
        assertContains(unknownFirst.toString(Charsets.UTF_8), "OUT_OF_ORDER")
    }

    @Test
    fun `a zero-length frame is answered MALFORMED and ends the connection with a rollback`() {
        val ops = RecordingOps()
        val out = ByteArrayOutputStream()
        // A 4-byte zero length comes before a valid hello, so the hello is never answered and the
        // reply has no serviceVersion.
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).writeInt(0) }.toByteArray() +
            frameBytes("""{"op":"hello","protocol":3}""")
        serveConnection(ByteArrayInputStream(bytes), out, PrivilegedSession(ops, "1"))
        val reply = out.toString(Charsets.UTF_8)
        assertContains(reply, "MALFORMED")
        assertFalse("serviceVersion" in reply)
        // The rollback is the same sequence as in the first test, even though no op ran before it.
        assertEquals(listOf("off:routes", "off:firewall", "tunnel_down", "routes_clear"), ops.calls)
    }

    @Test
    fun `tunnel_up fields are checked and a null directInterface stays null`() {
        // extra is spliced in just before the closing brace, so it must start with a comma. With
        // the defaults, the request is accepted.
        fun tunnelUp(
            extra: String,
            outbound: String = """{"tag":"a","protocol":"vless"}""",
            adapter: String = "opendoor0",
            mtu: Int = 1500,
        ) = parseRequest(
            """{"op":"tunnel_up","outbounds":[$outbound],"activeTag":"a","httpPort":20001,"socksPort":20002,""" +
                """"adapter":"$adapter","mtu":$mtu$extra}""",
        )
        val accepted = assertIs<RequestParse.Accepted>(tunnelUp(""","directInterface":null"""))
        assertNull(assertIs<ServiceRequest.TunnelUp>(accepted.request).spec.directInterface)
        assertEquals(
            "Ethernet",
            ((tunnelUp(""","directInterface":"Ethernet"""") as RequestParse.Accepted).request as ServiceRequest.TunnelUp)
                .spec.directInterface,
        )
        // The expected refusals, in order, are an unknown apiPort field, mtu 100, protocol socks,
        // an unknown key inside an outbound, probePorts naming a tag that is not among the
        // outbounds, an adapter name with a space, and an unknown kill switch layer.
        for (bad in listOf(
            tunnelUp(""","apiPort":20001"""),
            tunnelUp("", mtu = 100),
            tunnelUp("", outbound = """{"tag":"a","protocol":"socks"}"""),
            tunnelUp("", outbound = """{"tag":"a","protocol":"vless","extra":1}"""),
            tunnelUp(""","probePorts":{"b":20005}"""),
            tunnelUp("", adapter = "bad name"),
            parseRequest("""{"op":"kill_switch_on","layer":"everything"}"""),
        )) {
            // The parse result's text is used as the assertion message, so a failure names its
            // case.
            assertEquals(Refusal.FIELD_INVALID, assertIs<RequestParse.Rejected>(bad).reason, bad.toString())
        }
        // Rendering the spec and parsing it back must give an equal spec.
        assertEquals(spec, ((parseRequest(renderRequest(ServiceRequest.TunnelUp(spec))) as RequestParse.Accepted).request as ServiceRequest.TunnelUp).spec)
    }

    /**
     * A frame is a 4-byte big-endian length from writeInt followed by the UTF-8 body, so {}
     * becomes 0,0,0,2 and then its two bytes.
     */
    private fun frameBytes(json: String): ByteArray {
        val body = json.toByteArray(Charsets.UTF_8)
        return ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(body.size); write(body) } }.toByteArray()
    }

    private fun frames(vararg json: String) = ByteArrayInputStream(json.fold(ByteArray(0)) { acc, j -> acc + frameBytes(j) })
}
