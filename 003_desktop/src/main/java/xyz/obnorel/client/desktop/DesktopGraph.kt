/*
 * Wires the desktop client's long-lived objects together once per process over a single per-user
 * data folder: storage, settings and session, the API client with its mirror ring, the proxy core
 * with its TUN mode and stable ports, and the coordinator that drives connection state. Fields are
 * built top to bottom, so each may take those above it, and several small adapters receive the
 * graph itself. The constructor blocks to read settings before returning, and close releases the
 * process job, the HTTP client and the background scope.
 */
package xyz.obnorel.client.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import xyz.obnorel.client.AppCoordinator
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.auth.LoginController
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.diag.noteAppVersion
import xyz.obnorel.client.location.ClientLocation
import xyz.obnorel.client.net.MirrorRing
import xyz.obnorel.client.probe.ThroughputProbe
import xyz.obnorel.client.session.SessionRepository
import xyz.obnorel.client.settings.SettingsRepository
import xyz.obnorel.client.state.AppState
import xyz.obnorel.client.desktop.core.CoreJob
import xyz.obnorel.client.desktop.core.Kernel32JobObjects
import xyz.obnorel.client.desktop.core.DesktopVpnCore
import xyz.obnorel.client.desktop.core.Ports
import xyz.obnorel.client.desktop.core.StablePortOutcome
import xyz.obnorel.client.desktop.core.StablePortStore
import xyz.obnorel.client.desktop.core.TunDecision
import xyz.obnorel.client.desktop.core.WindowsTunMode
import xyz.obnorel.client.desktop.core.XrayBinary
import xyz.obnorel.client.desktop.core.reapOrphanCores
import xyz.obnorel.client.desktop.core.resolveStablePorts
import xyz.obnorel.client.desktop.platform.DesktopClock
import xyz.obnorel.client.desktop.platform.DesktopNetworkInfo
import xyz.obnorel.client.desktop.platform.DesktopTrafficMonitor
import xyz.obnorel.client.desktop.platform.FileSecureStore
import xyz.obnorel.client.desktop.platform.NoSystemProxy
import xyz.obnorel.client.desktop.platform.SystemProxy
import xyz.obnorel.client.desktop.platform.TrafficMeter
import xyz.obnorel.client.desktop.platform.WindowsRouteManager
import xyz.obnorel.client.desktop.platform.systemProxyFor
import xyz.obnorel.client.desktop.probe.DesktopProbeDownload
import xyz.obnorel.client.desktop.service.PrivilegedClient
import xyz.obnorel.client.desktop.service.SERVICE_VERSION

/** The window and the service ship together, so the window reports the service's version. */
internal const val APP_VERSION = SERVICE_VERSION

/** The platform this client registers as. */
internal const val PLATFORM = "windows"

/** The panel address: `-Dopendoor.api.url=…` or `OPENDOOR_API_URL`, else [DEFAULT_API_URL]. */
internal const val API_URL_PROPERTY = "opendoor.api.url"
internal const val API_URL_ENV = "OPENDOOR_API_URL"
internal const val DEFAULT_API_URL = "https://vpn-provider.example"

/** `-Dopendoor.system.proxy=none` hands on [NoSystemProxy] for setups with no system proxy. */
internal const val SYSTEM_PROXY_PROPERTY = "opendoor.system.proxy"

/** The signed update manifest, under the panel. */
internal const val UPDATE_MANIFEST_PATH = "/update/manifest.json"

/** Builds and joins the window's parts over one data folder. */
internal class DesktopGraph(val dataDir: Path = defaultDataDir()) : Closeable {
    /**
     * Background work the graph starts itself, such as saving the last mirror; SupervisorJob keeps
     * one failed launch from cancelling the others, and close cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every component below that is given log::append writes into this one file.
     */
    val log = DesktopLog(dataDir.resolve("opendoor.log"))
    /**
     * One store file backs settings, the session and both caches.
     */
    private val store = FileSecureStore(dataDir.resolve("store.json"))
    private val clock = DesktopClock()
    val settings = SettingsRepository(store)
    val session = SessionRepository(store, installSeed = DesktopGraphMachineGuid())
    /**
     * A system property wins over the environment variable; either one, when not blank, pins the
     * ring to that single address.
     */
    private val configured = System.getProperty(API_URL_PROPERTY) ?: System.getenv(API_URL_ENV)
    /**
     * Otherwise the mirror saved last in settings comes first, then the default; listOfNotNull
     * drops the saved one when none is stored. The read blocks the constructing thread until
     * settings answer.
     */
    val mirrors = MirrorRing(
        if (!configured.isNullOrBlank()) listOf(configured)
        else listOfNotNull(runBlocking { settings.lastApiMirror() }, DEFAULT_API_URL),
    )
    private val http = HttpClient(CIO)
    val api = ApiClient(
        mirrors = mirrors,
        engineClient = http,
        deviceTokenProvider = DesktopGraphApiDeviceToken(this),
        onTokenRefreshed = DesktopGraphApiSetJwt(this),
        appVersion = APP_VERSION,
        tokenProvider = DesktopGraphApiJwt(this),
    )
    /**
     * Only the exact value none selects the no-op proxy; any other value, or none set, uses the
     * platform's system proxy.
     */
    val systemProxy: SystemProxy =
        if (System.getProperty(SYSTEM_PROXY_PROPERTY) == "none") NoSystemProxy else systemProxyFor()
    /**
     * Candidate locations come from a property, the environment, a resources folder and the
     * default app folder, and the executable name depends on the OS name.
     */
    private val xray = XrayBinary.resolve(
        System.getProperty(XrayBinary.PATH_PROPERTY), System.getenv(XrayBinary.PATH_ENV),
        System.getProperty(XrayBinary.RESOURCES_DIR_PROPERTY), XrayBinary.defaultAppDir(),
        XrayBinary.executableNameFor(System.getProperty("os.name").orEmpty()),
    ).toAbsolutePath() // the core runs in the run folder: a relative setting would resolve there
    /**
     * TUN mode keeps route state in the data folder, counts wintun as present only when wintun.dll
     * sits beside the core binary, and opens the privileged service only when asked.
     */
    internal val tunMode = WindowsTunMode(
        routes = WindowsRouteManager(dataDir.resolve("routes.state")),
        wintunPresent = { Files.exists(xray.resolveSibling("wintun.dll")) },
        openService = { PrivilegedClient.open() },
    )
    private val portStore = StablePortStore(dataDir.resolve("ports"))

    /**
     * Written by the stablePorts lambda at each resolve, so null until the first core start;
     * volatile so readers on other threads see the latest outcome.
     */
    @Volatile private var ports: StablePortOutcome? = null
    /**
     * Loopback host and SOCKS port, or null before any start.
     */
    val proxyHostPort: String? get() = ports?.let { "127.0.0.1:${it.socksPort}" }
    /**
     * False both before a start and when the resolved ports did not change.
     */
    val portsChanged: Boolean get() = ports?.changed == true

    /**
     * Starts true, is overwritten in init from settings, and is read by the core through
     * tunRequestedNow; refreshTunRequested updates it after the setting changes.
     */
    @Volatile private var tunRequested = true
    fun tunRequestedNow(): Boolean = tunRequested

    /**
     * Loaded from settings in init, and writable from outside the graph.
     */
    @Volatile var whitelistCountryName: String? = null

    /**
     * The process job is built only when the OS name starts with Windows, over Kernel32; elsewhere
     * the core is given null.
     */
    private val coreJob = if (System.getProperty("os.name").orEmpty().startsWith("Windows")) {
        CoreJob(Kernel32JobObjects, DesktopGraphCoreJobLogAppender(log))
    } else null
    /**
     * The binary is required at each start rather than here. stablePorts reuses saved ports that
     * Ports.isFree accepts, allocates the rest, then saves the pair and records the outcome in
     * ports, which feeds proxyHostPort and portsChanged.
     */
    val desktopCore = DesktopVpnCore(
        xrayPath = { XrayBinary.require(xray) },
        systemProxy = systemProxy,
        runDir = dataDir.resolve("run"),
        outputTo = dataDir.resolve("core.log").toFile(),
        tun = tunMode,
        tunRequested = ::tunRequestedNow,
        stablePorts = {
            resolveStablePorts(portStore.load(), Ports::isFree) { Ports.allocate(it) }
                .also { portStore.save(it.httpPort, it.socksPort); ports = it }
        },
        verifyReachable = DesktopGraphDesktopCore(this),
        coreJob = coreJob,
    )
    /**
     * Downloads use whichever mirror is current at each call.
     */
    val download = DesktopProbeDownload(
        baseUrl = { mirrors.current() },
        jwt = DesktopGraphDownloadJwt(this),
        deviceToken = DesktopGraphDownloadDeviceToken(this),
    )
    /**
     * The physical adapter is asked of TUN mode each time rather than fixed here.
     */
    val networkInfo = DesktopNetworkInfo(tunnelPhysicalAdapter = { tunMode.physicalInterface }, log = log::append)
    internal val traffic = TrafficMeter(log = log::append)
    private val diag = DiagnosticsBuffer(clock)
    /**
     * The coordinator shares the store with settings through both caches, and its traffic monitor
     * counts TUN as active only while TUN mode's last decision is Use. When the server hands over
     * more mirrors, the ring is extended and the current one is saved in the background, so the
     * next start can begin from it. It starts SignedOut.
     */
    val coordinator = AppCoordinator(
        api = api,
        core = desktopCore,
        sessionRepo = session,
        cache = ConfigCache(store, clock),
        policyCache = PolicyCache(store),
        diag = diag,
        throughputProbe = ThroughputProbe(desktopCore, DesktopGraphThroughputClassifier, DesktopGraphThroughputDownload(download)),
        clock = clock,
        networkInfo = networkInfo,
        trafficMonitor = DesktopTrafficMonitor(live = traffic, tunActive = { tunMode.lastDecision is TunDecision.Use }),
        preferredCountry = DesktopGraphPreferredCountry(this),
        connectionMode = DesktopGraphConnectionMode(this),
        whitelistCountry = DesktopGraphWhitelistCountry(this),
        killSwitchEnabled = DesktopGraphKillSwitch(this),
        onMirrors = { more ->
            mirrors.extend(more)
            scope.launch { settings.setLastApiMirror(mirrors.current()) }
        },
        initialState = AppState.SignedOut,
    )
    val login = LoginController(api, session, clock, platform = PLATFORM, appVersion = APP_VERSION, metered = DesktopGraphIsMetered(this))
    val location = ClientLocation(fetch = DesktopGraphLocationGeo(this), settings = settings)
    val guest = GuestAccess(api, desktopCore, log::append)

    init {
        // Leftover core processes are reaped first; any failure is swallowed so start-up goes on.
        runCatching { reapOrphanCores(xray, DesktopGraphReapOrphanCoresLogAppender(log)) }
        // Blocks until the version is noted and both cached settings are loaded, so the core and
        // the coordinator never read the initial defaults after construction.
        runBlocking {
            noteAppVersion(settings, diag, APP_VERSION)
            tunRequested = settings.fullTunnelEnabled()
            whitelistCountryName = settings.whitelistCountry()
        }
    }

    /** Re-reads the full-tunnel setting after the user changes it. */
    suspend fun refreshTunRequested() {
        tunRequested = settings.fullTunnelEnabled()
    }

    /**
     * Tries the visible report folders and falls back to the data folder.
     */
    fun saveDiagnostics(text: String, name: String): Path =
        writeDiagnosticsReport(text, name, visibleReportFolders(), fallback = dataDir)

    /**
     * Each release is wrapped on its own so one failure does not skip the next; the scope is
     * cancelled last.
     */
    override fun close() {
        runCatching { coreJob?.close() }
        runCatching { http.close() }
        scope.cancel()
    }

    /**
     * main calls defaultDataDir before any graph exists, to place the single-instance lock in the
     * same folder.
     */
    companion object {
        /** The per-user data folder: `%LOCALAPPDATA%\OpenDoorVPN`, else `~/.opendoor`. */
        fun defaultDataDir(): Path =
            System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { Paths.get(it, "OpenDoorVPN") }
                ?: Paths.get(System.getProperty("user.home"), ".opendoor")
    }
}
