/*
 * Builds the test world for coordinator and API tests: an in-memory store, a recording VPN core, a
 * fixed Wi-Fi network, a settable clock and a panel answered through Ktor's MockEngine. All of
 * these are handed to the real ApiClient, caches, probe and AppCoordinator. Tests script panel
 * replies per route and move time by assigning now. They then read back the recorded calls, core
 * starts and switches. The JSON builders produce the session and connect replies the coordinator
 * parses.
 */
package xyz.obnorel.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.platform.NetworkKind
import xyz.obnorel.client.platform.SecureStore
import xyz.obnorel.client.probe.DownloadSample
import xyz.obnorel.client.probe.ThroughputProbe
import xyz.obnorel.client.session.SessionRepository

class MemStore : SecureStore {
    /**
     * One map backs the session repository and both caches, because Harness hands all three the
     * same store.
     */
    val map = mutableMapOf<String, String>()
    override suspend fun get(key: String) = map[key]
    override suspend fun put(key: String, value: String) { map[key] = value }
    override suspend fun remove(key: String) { map.remove(key) }
}

class FakeCore : VpnCore {
    var running = false
    val started = mutableListOf<String>()
    val switched = mutableListOf<String>()
    var stops = 0
    /**
     * Maps each probe proxy port to the outbound tag it was opened for, so the probe sampler can
     * look up that tag's speed.
     */
    val ports = mutableMapOf<Int, String>()
    override suspend fun start(outbounds: List<OutboundConfig>, activeTag: String, routing: RuRouting) {
        started += activeTag; running = true
    }
    override suspend fun stop() { stops++; running = false }
    override suspend fun isRunning() = running
    override suspend fun openProbeProxy(outbound: OutboundConfig): Int =
        (ports.size + 1000).also { ports[it] = outbound.tag }
    override suspend fun closeProbeProxy(port: Int) {}
    /**
     * Records the tag without touching running or started, which is how tests tell an in-place
     * switch from a restart.
     */
    override suspend fun switchActive(outboundTag: String) { switched += outboundTag }
}

object Wifi : NetworkInfo {
    override fun kind() = NetworkKind.WIFI
    override fun asn() = "AS1"
    override fun region() = "RU-MOW"
    override fun isMetered() = false
}

data class Call(val key: String, val body: String, val auth: String?)

/** The panel as a Ktor MockEngine: replies queued per "METHOD /path"; the last one repeats. */
class Panel {
    val calls = mutableListOf<Call>()
    /**
     * Reply queues are keyed by "METHOD /path", and on replaces a route's whole queue.
     */
    private val routes = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    fun on(key: String, vararg replies: Pair<Int, String>) { routes[key] = replies.toMutableList() }
    fun bodies(key: String) = calls.filter { it.key == key }.map { it.body }
    val engine = MockEngine { req ->
        val key = "${req.method.value} ${req.url.encodedPath}"
        // Every request is logged before its reply is picked, token refreshes included, along with
        // its Authorization header or null.
        calls += Call(key, req.body.toByteArray().decodeToString(), req.headers[HttpHeaders.Authorization])
        // Routes that were never scripted answer 404 with an empty JSON object.
        val q = routes[key] ?: mutableListOf(404 to "{}")
        // Example: on(key, 401 to a, 200 to b) answers 401 once, then 200 for every later call.
        val (status, text) = if (q.size > 1) q.removeAt(0) else q[0]
        // Every reply is labelled as JSON, error texts included.
        respond(text, HttpStatusCode.fromValue(status), headersOf(HttpHeaders.ContentType, "application/json"))
    }
}

/**
 * Each outbound dials its tag plus .example through vnext, which is the address tests read back as
 * the active outbound address.
 */
fun outbound(tag: String) = """{"tag":"$tag","protocol":"vless","settings":{"vnext":[{"address":"$tag.example"}]}}"""

fun connectJson(node: String, vararg tags: Pair<String, String>) =
    """{"node_id":"$node","outbounds":[${tags.joinToString(",") { outbound(it.first) }}],
       "node_by_tag":{${tags.joinToString(",") { "\"${it.first}\":\"${it.second}\"" }}},
       "expires_at":"2030-01-01T00:00:00Z"}"""

/**
 * extra is pasted right after the opening brace and must end with a comma. The switch policy here,
 * with confirm 1 and cooldown 0, lets a single probe round switch.
 */
fun sessionJson(active: Boolean = true, extra: String = "") = """{$extra"subscription":{"active":$active,"expires_at":"2030-01-01T00:00:00Z"},
    "ui":{"show_renew_button":false},
    "probe_plan":{"candidates":2,"payload_bytes":1000000,"timeout_seconds":5,"interval_seconds":60},
    "switch_policy":{"min_gain_ratio":1.2,"idle_min_gain_ratio":1.1,"confirm_samples":1,"cooldown_seconds":0}}"""

const val SESSION = "GET /api/app/v1/session"
const val CONNECT = "POST /api/app/v1/connect"
/**
 * This is a path only, without a method, so callers prefix GET themselves.
 */
const val DEVICES = "/api/app/v1/devices"

/** The program's own classes joined as the desktop graph joins them, over a mock panel. */
class Harness(mbpsByTag: Map<String, Double> = emptyMap()) {
    val panel = Panel()
    val store = MemStore()
    /**
     * The starting time is also the timestamp the config cache records for any connect made before
     * the clock moves.
     */
    var now = 1_000_000L
    val clock = Clock { now }
    val core = FakeCore()
    var mode = ConnectionMode.AUTO
    val sessionRepo = SessionRepository(store)
    /**
     * The token callbacks go through the session repository, so a refreshed token is stored and
     * used by later requests.
     */
    val api = ApiClient(
        "http://panel.test", HttpClient(panel.engine),
        deviceTokenProvider = { sessionRepo.deviceToken() },
        onTokenRefreshed = { sessionRepo.setJwt(it) },
        tokenProvider = { sessionRepo.jwt() },
    )
    val diag = DiagnosticsBuffer(clock)
    val cache = ConfigCache(store, clock)
    val probe = ThroughputProbe(core) { port, _, _, _ ->
        val mbps = mbpsByTag[core.ports[port]] ?: 0.0
        DownloadSample((mbps * 125_000).toLong(), 1_000)
    }
    /**
     * The mode is read through a lambda on each use, so tests can set mode and then call
     * applyConnectionMode.
     */
    val coordinator = AppCoordinator(
        api, core, sessionRepo, cache, PolicyCache(store), diag, probe, clock, Wifi,
        connectionMode = { mode }, killSwitchEnabled = { false },
    )

    /** Signed in with a device token and connected to node n1 (tags n1-tcp, n2-tcp). */
    suspend fun connected(
        session: String = sessionJson(),
        config: String = connectJson("n1", "n1-tcp" to "n1", "n2-tcp" to "n2"),
    ): Harness {
        // Tokens must be stored before onSignedIn and connect, because every request takes them
        // from the session repository.
        sessionRepo.setJwt("jwt"); sessionRepo.setDeviceToken("dt")
        panel.on(SESSION, 200 to session)
        panel.on(CONNECT, 200 to config)
        coordinator.onSignedIn(subscriptionActive = true, successorUrl = null)
        coordinator.connect()
        return this
    }
}
