/*
 * Runs a whole sign-in and connect against a panel server, a node process and a loopback HTTP
 * site, all created for each test instance and stopped in stop(). An unpaid account must leave the
 * coordinator in SignedIn, and the panel API itself must refuse connect. Once the account is
 * marked paid, connect must succeed and a request sent through the core's SOCKS port must reach
 * the site. One probe round then fills local speeds and sends one telemetry report, and the Home
 * model built from that state must mark the connected country as current.
 */
package xyz.obnorel.client.desktop

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import stubs.panel.PanelStub
import xyz.obnorel.client.AppCoordinator
import xyz.obnorel.client.StandInJobsTest
import xyz.obnorel.client.Wifi
import xyz.obnorel.client.api.ApiError
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.design.formatMbps
import xyz.obnorel.client.design.present.TrafficReading
import xyz.obnorel.client.design.present.withLocalSpeeds
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.desktop.core.DesktopVpnCore
import xyz.obnorel.client.desktop.core.Ports
import xyz.obnorel.client.desktop.core.StablePortOutcome
import xyz.obnorel.client.desktop.platform.NoSystemProxy
import xyz.obnorel.client.desktop.probe.DesktopProbeDownload
import xyz.obnorel.client.desktop.probe.classifyProbeFailure
import xyz.obnorel.client.desktop.ui.homeModelFrom
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.probe.ThroughputProbe
import xyz.obnorel.client.state.AppState
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Connect and probe through DesktopVpnCore and stubs/xray (v2ray) over the node stand-in and the panel stand-in. */
class StandInConnectTest {
    private val panel = PanelStub().start()
    /**
     * The node process reads its config from a path relative to the working directory, and
     * inheritIO sends its output into the test's own stdout and stderr.
     */
    private val nodes = ProcessBuilder("stubs/xray", "run", "-c", "stubs/nodes/v2ray.json").inheritIO().start()
    /**
     * Port 0 lets the system pick a free loopback port. Every path answers 200 with the four-byte
     * body "pong", so the length given to sendResponseHeaders must match the body size.
     */
    private val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write("pong".toByteArray()) } }
        start()
    }

    /**
     * Runs after each test. waitFor makes sure the node process has exited before the next
     * instance starts another one on the same config.
     */
    @AfterTest fun stop() {
        nodes.destroy()
        nodes.waitFor()
        site.stop(0)
        panel.stop()
    }

    @Test
    fun `connect - refused while unpaid, once paid the tunnel carries a request, a probe round measures the nodes and Home's list shows it`() = runBlocking {
        val app = StandInJobsTest.Install(panel)
        assertIs<LoginState.Success>(app.emailSignIn(panel, "dan@mail.test"))
        // Two free ports, taken in order as http and socks. The lambda below hands them to the
        // core as a stable pair with changed = false, so the SOCKS port used for the request later
        // is known in advance.
        val (httpPort, socksPort) = Ports.allocate(2)
        val core = DesktopVpnCore(
            { Path.of("stubs/xray").toAbsolutePath() }, NoSystemProxy, Files.createTempDirectory("run"),
            stablePorts = { StablePortOutcome(httpPort, socksPort, changed = false) },
        )
        // The lambdas read the base URL and credentials at call time, so a probe sees the session
        // as it is when it runs, not as it was at construction.
        val download = DesktopProbeDownload({ panel.baseUrl }, { app.sessionRepo.jwt() }, { app.sessionRepo.deviceToken() })
        val coordinator = AppCoordinator(
            app.api, core, app.sessionRepo, ConfigCache(app.store, app.clock), PolicyCache(app.store),
            DiagnosticsBuffer(app.clock), ThroughputProbe(core, ::classifyProbeFailure, download::download),
            app.clock, Wifi, killSwitchEnabled = { false },
        )
        // With subscriptionActive = false, connect() must leave the state at SignedIn. The direct
        // API call below shows that the panel itself rejects this device.
        coordinator.onSignedIn(subscriptionActive = false, successorUrl = null)
        coordinator.connect()
        assertEquals(AppState.SignedIn, coordinator.state.value)
        assertFailsWith<ApiError.SubscriptionInactive> {
            app.api.connect("auto", app.sessionRepo.deviceToken()!!, "wifi", null, null)
        }

        panel.setPaid(panel.accountId(email = "dan@mail.test")!!)
        // Polls up to 50 times and sleeps 100 ms only while the port does not yet accept, so it
        // waits at most about five seconds before the second connect.
        repeat(50) { if (!Ports.accepts(24431)) Thread.sleep(100) }
        try {
            coordinator.connect()
            assertEquals(AppState.Connected("germany"), coordinator.state.value)
            // The request goes to the loopback site through the core's SOCKS inbound, so getting
            // "pong" back shows that traffic passed through the running core.
            val page = URI("http://127.0.0.1:${site.address.port}/").toURL()
                .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort)))
            assertEquals("pong", page.getInputStream().use { it.readBytes().decodeToString() })

            // A single round must measure all three countries with positive speeds and leave
            // exactly one telemetry entry on the panel.
            coordinator.runProbeRound()
            val speeds = coordinator.localSpeeds.value
            assertEquals(setOf("germany", "poland", "denmark"), speeds.keys)
            assertTrue(speeds.values.all { it > 0.0 })
            assertEquals(1, panel.telemetry.size)
            // Home's country list, as the window builds it: the measured speeds, the current country marked.
            val home = homeModelFrom(
                language = LanguageChoice.EN, state = coordinator.state.value, countries = withLocalSpeeds(coordinator.countries(), speeds),
                selectedCountry = null, traffic = TrafficReading(0.0, 0.0, 0L), killSwitchEnabled = false, updateVersion = null, notice = null,
                lastError = null, subscriptionLine = "", mode = ConnectionMode.AUTO, whitelistAvailable = false, requiredVersion = null, foreignVpn = null,
            )
            // single() fails if no country is marked current, and also if more than one is.
            val current = home.countries.single { it.current }
            assertEquals(home.headline, current.name)
            assertEquals(formatMbps(LanguageChoice.EN, speeds.getValue("germany")), current.speed)
        } finally {
            coordinator.disconnect()
        }
    }
}
