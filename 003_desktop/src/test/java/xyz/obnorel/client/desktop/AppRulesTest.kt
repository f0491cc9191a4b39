/*
 * Tests the desktop app's decision rules and small platform seams. These cover tray notifications
 * on state changes, kill-switch, firewall and WFP plans, loop steps and recovery transitions, the
 * close-choice file and single-instance lock, window bounds, the home model, signed update
 * manifests, autostart through a registry interface, the traffic meter, wake detection and trusted
 * networks. Most tests call a rule function directly with chosen states and compare the results. A
 * few build a DesktopGraph in a temporary folder, start a loopback HTTP server or spawn a shell
 * process, and stop them again.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import xyz.obnorel.client.auth.LoginState
import java.util.concurrent.atomic.AtomicInteger
import xyz.obnorel.client.desktop.platform.AutoStart
import xyz.obnorel.client.desktop.platform.DesktopNetworkInfo
import xyz.obnorel.client.desktop.platform.RegValue
import xyz.obnorel.client.desktop.platform.Registry
import xyz.obnorel.client.desktop.platform.TrafficMeter
import xyz.obnorel.client.desktop.platform.Wfp
import xyz.obnorel.client.desktop.ui.settingsModelFrom
import xyz.obnorel.client.platform.TrafficRate
import xyz.obnorel.client.settings.LanguagePreference
import xyz.obnorel.client.settings.SettingsRepository
import xyz.obnorel.client.desktop.platform.FileSecureStore
import xyz.obnorel.client.update.shouldRecheckAfterWake
import xyz.obnorel.client.design.GlobeState
import xyz.obnorel.client.design.present.TrafficReading
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.desktop.core.TunnelMode
import xyz.obnorel.client.desktop.ui.homeModelFrom
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.settings.WindowBounds
import xyz.obnorel.client.state.AppState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppRulesTest {
    private val en = LanguageChoice.EN
    private val connected = AppState.Connected("germany")
    private val reconnecting = AppState.Reconnecting("germany")
    /**
     * Every AppState variant the rules are checked against; the list of loop steps expected below
     * follows this order.
     */
    private val allStates = listOf(AppState.SignedOut, AppState.SignedIn, AppState.Idle, AppState.Connecting, connected, reconnecting)

    /**
     * Returns the type of the first notification the tray emits, or null if none arrives within
     * 500 ms.
     */
    private fun notified(previous: AppState, current: AppState, windowVisible: Boolean): Notification.Type? = runBlocking {
        val tray = TrayState()
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // waiting on the tray's flow when notifyOnStateChange runs.
        val got = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(500) { tray.notificationFlow.first() } }
        notifyOnStateChange(en, mutableStateOf(current), mutableStateOf(previous), mutableStateOf(windowVisible), tray)
        got.await()?.type
    }

    @Test
    fun `notifications - connected only while hidden, dropped, lost only after reconnecting`() {
        // Connected gives Info only while the window is hidden, and an unchanged state gives
        // nothing. Reconnecting warns even when visible, leaving Reconnecting for Idle is an
        // Error, and a plain Connected to Idle is silent.
        assertEquals(Notification.Type.Info, notified(AppState.Connecting, connected, windowVisible = false))
        assertNull(notified(AppState.Connecting, connected, windowVisible = true))
        assertNull(notified(connected, connected, windowVisible = false))
        assertEquals(Notification.Type.Warning, notified(connected, reconnecting, windowVisible = true))
        assertEquals(Notification.Type.Error, notified(reconnecting, AppState.Idle, windowVisible = true))
        assertNull(notified(connected, AppState.Idle, windowVisible = false))
    }

    @Test
    fun `kill switch and firewall layers - engage only in session, release when off or outside it`() {
        // Over all states with the switch on: when not engaged, only Connected and Reconnecting
        // engage; when engaged, every state other than those and Connecting releases. Switched
        // off, an engaged switch always releases. The firewall engages only on Reconnecting.
        for (state in allStates) {
            val live = state is AppState.Connected || state is AppState.Reconnecting
            assertEquals(if (live) KillSwitchAction.ENGAGE else KillSwitchAction.NOTHING, killSwitchActionFor(state, enabled = true, engaged = false), "$state")
            assertEquals(if (live) KillSwitchAction.NOTHING else if (state == AppState.Connecting) KillSwitchAction.NOTHING else KillSwitchAction.RELEASE,
                killSwitchActionFor(state, enabled = true, engaged = true), "$state")
            assertEquals(KillSwitchAction.RELEASE, killSwitchActionFor(state, enabled = false, engaged = true))
            assertEquals(if (state is AppState.Reconnecting) KillSwitchAction.ENGAGE else KillSwitchAction.NOTHING, firewallActionFor(state, enabled = true, engaged = false), "$state")
        }
        // Once engaged, the firewall releases on Connected and holds on Reconnecting.
        assertEquals(KillSwitchAction.RELEASE, firewallActionFor(connected, enabled = true, engaged = true))
        assertEquals(KillSwitchAction.NOTHING, firewallActionFor(reconnecting, enabled = true, engaged = true))
    }

    @Test
    fun `kill switch plan - WFP writes when it works, else routes over TUN, firewall only releases`() {
        // Plans are compared by position as KillSwitchPlan orders its three actions. With WFP
        // working and nothing engaged, only the third engages. With everything engaged, the first
        // two release and the third holds. Reconnecting without WFP flags engages only the first.
        // With tunActive false and the first and WFP engaged, the first and third release.
        assertEquals(KillSwitchPlan(KillSwitchAction.NOTHING, KillSwitchAction.NOTHING, KillSwitchAction.ENGAGE),
            killSwitchPlanFor(connected, true, routesEngaged = false, firewallEngaged = false, wfpWorks = true))
        assertEquals(KillSwitchPlan(KillSwitchAction.RELEASE, KillSwitchAction.RELEASE, KillSwitchAction.NOTHING),
            killSwitchPlanFor(connected, true, routesEngaged = true, firewallEngaged = true, wfpEngaged = true, wfpWorks = true))
        assertEquals(KillSwitchPlan(KillSwitchAction.ENGAGE, KillSwitchAction.NOTHING, KillSwitchAction.NOTHING),
            killSwitchPlanFor(reconnecting, true, routesEngaged = false, firewallEngaged = false))
        assertEquals(KillSwitchPlan(KillSwitchAction.RELEASE, KillSwitchAction.NOTHING, KillSwitchAction.RELEASE),
            killSwitchPlanFor(connected, true, routesEngaged = true, firewallEngaged = false, wfpEngaged = true, tunActive = false))
        // The filter handed to FwpmFilterAdd0 has FWPM_FILTER0's 64-bit size: its rawContext union holds a GUID.
        assertEquals(200, Wfp.Filter().size())
    }

    @Test
    fun `loop steps and recovery transitions`() {
        // SignedOut, SignedIn and Idle end the session, Connecting and Reconnecting hold, and
        // Connected probes.
        assertEquals(listOf(LoopStep.END_SESSION, LoopStep.END_SESSION, LoopStep.END_SESSION, LoopStep.HOLD, LoopStep.PROBE, LoopStep.HOLD),
            allStates.map(::loopStepFor))
        // A transition is reported only from Connected to Reconnecting, from Reconnecting back to
        // Connected, or from Reconnecting to Idle; Connected to Idle and unchanged states give
        // null.
        assertEquals(RecoveryTransition.LOST, recoveryTransition(connected, reconnecting))
        assertEquals(RecoveryTransition.RECOVERED, recoveryTransition(reconnecting, connected))
        assertEquals(RecoveryTransition.GAVE_UP, recoveryTransition(reconnecting, AppState.Idle))
        assertNull(recoveryTransition(connected, AppState.Idle))
        assertNull(recoveryTransition(reconnecting, reconnecting))
    }

    @Test
    fun `close choice store, single instance`() {
        val dir = Files.createTempDirectory("opendoor-rules")
        // The store's folder does not exist yet, so load starts null and save has to create it. A
        // second store on the same path then reads HIDE back.
        val store = CloseChoiceStore(dir.resolve("sub").resolve(CloseChoiceStore.FILE_NAME))
        assertNull(store.load())
        store.save(CloseChoice.HIDE)
        assertEquals(CloseChoice.HIDE, CloseChoiceStore(dir.resolve("sub").resolve(CloseChoiceStore.FILE_NAME)).load())
        // Surrounding whitespace is tolerated, while an unknown word loads as null.
        Files.writeString(dir.resolve("odd"), " QUIT\n")
        assertEquals(CloseChoice.QUIT, CloseChoiceStore(dir.resolve("odd")).load())
        Files.writeString(dir.resolve("odd"), "later")
        assertNull(CloseChoiceStore(dir.resolve("odd")).load())

        // A second SingleInstance on the same lock file fails to acquire while the first still
        // holds it.
        val lock = dir.resolve(SingleInstance.FILE_NAME)
        assertTrue(SingleInstance(lock).acquire())
        assertFalse(SingleInstance(lock).acquire())
    }

    @Test
    fun `initial window bounds - defaults, clamped to the work area, off-screen position dropped`() {
        // In a 1280×720 area, no saved bounds give the default width, a height of 696 and no
        // position. A too-small size rises to the minimums and keeps its position. An oversized
        // window shrinks to 1256×696 and loses its far off-screen position. A negative y drops the
        // position but keeps 900×600.
        val area = WorkArea(0, 0, 1280, 720)
        assertEquals(WindowBounds(DEFAULT_WINDOW_WIDTH, 696, null, null), initialWindowBounds(null, area))
        assertEquals(WindowBounds(MIN_WINDOW_WIDTH, MIN_WINDOW_HEIGHT, 100, 50), initialWindowBounds(WindowBounds(300, 200, 100, 50), area))
        assertEquals(WindowBounds(1256, 696, null, null), initialWindowBounds(WindowBounds(4000, 3000, -3990, 50), area))
        assertEquals(WindowBounds(900, 600, null, null), initialWindowBounds(WindowBounds(900, 600, 100, -40), area))
    }

    @Test
    fun `home model per state - proxy mode is partial with the proxy hint, TUN shows speed, unpaid says why`() {
        fun home(state: AppState, mode: TunnelMode? = null, required: String? = null) = homeModelFrom(
            language = en, state = state, countries = emptyList(), selectedCountry = null,
            traffic = TrafficReading(1_250_000.0, 50_000.0, 5_000_000L), killSwitchEnabled = false, updateVersion = null,
            notice = mode?.let { TunnelNotice(null, it, null, proxyHostPort = "127.0.0.1:10808") }, lastError = null,
            subscriptionLine = "", mode = ConnectionMode.AUTO, whitelistAvailable = false, requiredVersion = required, foreignVpn = null,
        )
        // System-proxy mode counts as connected but partial, shows no speed and lists the port
        // hint among the attention lines.
        val proxy = home(connected, TunnelMode.SYSTEM_PROXY)
        assertEquals(GlobeState.CONNECTED, proxy.state)
        assertTrue(proxy.partial)
        assertEquals(text(en, Str.STATE_CONNECTED_PARTIAL), proxy.statusText)
        assertNull(proxy.speed)
        assertTrue(text(en, Str.PROXY_PORT_HINT, "127.0.0.1:10808") in proxy.attention, "${proxy.attention}")
        // TUN mode shows a speed; for these readings the test only checks that its text begins
        // with "10".
        val tun = home(connected, TunnelMode.TUN)
        assertFalse(tun.partial)
        assertTrue(tun.speed.orEmpty().startsWith("10"), tun.speed)
        // Reconnecting draws as connecting. SignedIn gets the no-subscription hint and Idle the
        // tap hint, and a required version replaces the tap hint.
        assertEquals(GlobeState.CONNECTING, home(reconnecting).state)
        assertEquals(text(en, Str.HOME_NO_SUBSCRIPTION_HINT), home(AppState.SignedIn).hint)
        assertEquals(text(en, Str.HOME_TAP_TO_CONNECT), home(AppState.Idle).hint)
        assertEquals(text(en, Str.UPDATE_REQUIRED_HINT), home(AppState.Idle, required = "9.0").hint)
    }

    @Test
    fun `update check refuses a manifest whose signature does not verify`() {
        // The manifest is signed with a key generated here, so the test expects runUpdateCheck to
        // refuse it as unverified.
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val payload = """{"version":"99.0.0","url":"https://updates.example/setup.exe","sha256":"00"}""".toByteArray()
        val signature = Signature.getInstance("Ed25519").apply { initSign(keys.private); update(payload) }.sign()
        val b64 = Base64.getEncoder()
        val manifest = """{"payload":"${b64.encodeToString(payload)}","signature":"${b64.encodeToString(signature)}"}"""
        // The loopback server takes a port chosen by the system, answers UPDATE_MANIFEST_PATH with
        // the manifest, and API_URL_PROPERTY points the graph at it.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A response length of 0 makes HttpServer use chunked encoding, so the body is written
        // without a declared size.
        server.createContext(UPDATE_MANIFEST_PATH) { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(manifest.toByteArray()) } }
        server.start()
        val dir: Path = Files.createTempDirectory("opendoor-update")
        System.setProperty(API_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        try {
            DesktopGraph(dir).use { graph ->
                val status = mutableStateOf<Phrase>(Phrase.Raw(""))
                val file = mutableStateOf<Path?>(null)
                val report = runBlocking {
                    runUpdateCheck(Mutex(), status, mutableStateOf(false), graph, object : ApplicationScope { override fun exitApplication() {} },
                        file, mutableStateOf(""))
                }
                // The server was reached, yet no manifest is accepted, no file is recorded, the
                // status reads UPDATE_FAILED and no update folder is created.
                assertTrue(report.reached)
                assertNull(report.manifest)
                assertNull(file.value)
                assertEquals(Phrase.of(Str.UPDATE_FAILED), status.value)
                assertFalse(Files.exists(dir.resolve("update")))
            }
        } finally {
            // The property is cleared and the server stopped even when an assertion fails.
            System.clearProperty(API_URL_PROPERTY)
            server.stop(0)
        }
    }

    @Test
    fun `autostart writes, reads and removes the Run value through the registry seam`() {
        val values = mutableMapOf<String, RegValue>()
        // A map-backed Registry lets AutoStart read, write and delete its value without touching
        // the system registry.
        val registry = object : Registry {
            override fun read(name: String) = values[name]
            override fun write(name: String, value: RegValue) { values[name] = value }
            override fun delete(name: String) { values.remove(name) }
        }
        val exe = Path.of("C:/Program Files/OpenDoor VPN/OpenDoor VPN.exe")
        val autoStart = AutoStart(registry) { exe }
        assertFalse(isAutoStartEnabled(autoStart))
        assertTrue(autoStart.enable())
        // enable writes a REG_SZ holding the executable path in double quotes.
        assertEquals(RegValue("REG_SZ", "\"$exe\""), values[AutoStart.VALUE_NAME])
        assertTrue(isAutoStartEnabled(autoStart))
        assertTrue(autoStart.disable())
        assertFalse(isAutoStartEnabled(autoStart))
        assertFalse(AutoStart(registry) { null }.enable()) // not an installed build
    }

    @Test
    fun `traffic meter turns the sampler's counters into live speed and session bytes`() {
        // The shell prints two counter lines and then sleeps, so the meter sees one interval and
        // the process stays alive until stop. Expected rates are 2000 and 200, the differences
        // 3000−1000 and 300−100, and session bytes are 2200, their sum.
        val meter = TrafficMeter(spawn = { ProcessBuilder("sh", "-c", "echo 1000 100 0; echo 3000 300 1000; exec sleep 30").start() })
        meter.start()
        try {
            // Polls up to 100 times at 50 ms, about five seconds, until session bytes appear.
            repeat(100) { if (meter.reading().sessionBytes == 0L) Thread.sleep(50) }
            assertEquals(TrafficReading(2000.0, 200.0, 2200L), meter.reading())
            assertEquals(TrafficRate(2000.0, 200.0), meter.currentRate(60_000))
        } finally {
            meter.stop()
        }
        // After stop, the reading is back to zeros and the meter no longer runs.
        assertEquals(TrafficReading(0.0, 0.0, 0L), meter.reading())
        assertFalse(meter.running())
    }

    @Test
    fun `a sleep longer than the poll is a wake, a long one wakes the update check`() = runBlocking {
        // A gap of exactly one poll interval is no wake. A ten-minute jump is a wake long enough
        // to re-check updates, while a gap of exactly WAKE_GAP_THRESHOLD_MILLIS is a wake that
        // does not trigger a re-check.
        assertNull(wakeGapMillis(10_000, 10_000 + WAKE_POLL_MILLIS))
        val gap = assertNotNull(wakeGapMillis(10_000, 10_000 + 600_000))
        assertTrue(shouldRecheckAfterWake(gap))
        assertFalse(shouldRecheckAfterWake(assertNotNull(wakeGapMillis(0, WAKE_GAP_THRESHOLD_MILLIS))))
        // A conflated channel with one signal already pending lets waitForWake return at once;
        // otherwise the 1 s timeout fails the test.
        val wake = Channel<Unit>(Channel.CONFLATED)
        wake.trySend(Unit)
        withTimeout(1_000) { waitForWake(wake) }
    }

    @Test
    fun `trusted networks - the current one matches whatever its case, the others are listed to forget, a Wi-Fi name Windows hides is explained`() {
        // Builds the settings model with two trusted names and returns its trusted section; only
        // the current network and the hidden flag vary between calls.
        fun trusted(current: String?, hidden: Boolean = false) = settingsModelFrom(
            en, LanguagePreference.SYSTEM, signedIn = true, fullTunnelEnabled = true, autoConnectEnabled = true,
            killSwitchEnabled = false, autoStartEnabled = false, appVersion = "1", updateStatus = null, login = LoginState.Idle,
            linkState = null, diagnosticsReport = null, diagnosticsSavedTo = null, devices = null, devicesFailed = false,
            thisDeviceId = null, currentNetwork = current, wifiNameHidden = hidden, trustedNetworks = setOf("Office", "HomeWiFi"),
        ).trusted!!
        // Matching ignores case: "homewifi" marks the current network trusted and leaves only
        // Office to forget. isTrusted agrees, and a null network is not trusted.
        val model = trusted("homewifi")
        assertTrue(model.currentTrusted)
        assertEquals(listOf("Office"), model.others)
        val settings = SettingsRepository(FileSecureStore(Files.createTempDirectory("opendoor-trust").resolve("store.json")))
        assertTrue(settings.isTrusted("homewifi", setOf("HomeWiFi")))
        assertFalse(settings.isTrusted(null, setOf("HomeWiFi")))

        // The network read: on Wi-Fi with neither an SSID nor a profile name, the name is hidden.
        val current = mutableStateOf<String?>(null)
        val hidden = mutableStateOf(false)
        // wlanStatus returns an empty string and outboundIndex null, so only the outbound adapter
        // description differs between reads.
        fun read(adapter: String) = runBlocking {
            readNetworkName(AtomicInteger(), DesktopNetworkInfo(wlanStatus = { "" }, outboundIndex = { null }, outboundDescription = { adapter }), current, hidden)
        }
        // The Wi-Fi adapter description sets the hidden flag and brings up the explanation; the
        // wired one that follows clears it.
        read("Intel(R) Wi-Fi 6 AX201")
        assertEquals(text(en, Str.TRUSTED_NAME_HIDDEN), trusted(current.value, hidden.value).noNameText)
        read("Realtek PCIe GbE Family Controller")
        assertNull(trusted(current.value, hidden.value).noNameText)
    }
}
