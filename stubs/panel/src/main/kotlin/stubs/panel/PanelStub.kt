// Stand-in for the vendor's panel (the app HTTP API under /api/...), with its Telegram login bot
// (POST /stub/tg/confirm from loopback, or confirmTelegram()) and its mail service (codes go to the
// log). Loopback only. Billing answers unpaid: only a test's in-process call of setPaid() or
// setTrialEligible() changes that. Data: stubs/panel/nodes.tsv, stubs/panel/geo.tsv, and an update
// manifest only if one is placed in stubs/panel/update/.
package stubs.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PanelStub(
    private val dir: Path = Path.of(System.getProperty("stubs.dir", "stubs")),
    private val deviceLimit: Int = 3,
    private val accessTtlSeconds: Long = 3600,
) {
    class Account(val id: Long, var telegramId: Long? = null, var email: String? = null) {
        var paidUntil: Instant? = null
        var plan: String? = null
        var trialEligible = false
        var trialUsed = false
        val name get() = email ?: "tg:$telegramId"
    }

    class Device(
        val id: Long, var accountId: Long, val platform: String, val installId: String,
        val appVersion: String?, var token: String, var lastSeen: Instant,
    )

    class Node(val id: String, val country: String, val flag: String, val role: String, val score: Double,
               val mbps: Double, val address: String, val port: Int, val uuid: String)

    private class TgLogin(val verifyCode: String, val until: Instant) { var telegramId: Long? = null }
    private class MailCode(val code: String, val until: Instant, val sentAt: Instant)
    private class Fail(val status: Int, val detail: String) : Exception(detail)

    /** Everything the stand-in did, in order (mail codes, telegram confirmations, telemetry). */
    val log = CopyOnWriteArrayList<String>()
    val telemetry = CopyOnWriteArrayList<JsonObject>()
    private val accounts = mutableListOf<Account>()
    private val devices = mutableListOf<Device>()
    private val tgLogins = mutableMapOf<String, TgLogin>()
    private val mailCodes = mutableMapOf<String, MailCode>()
    private var nextId = 1L
    private var clockSkew = 0L
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val noise = ByteArray(64 * 1024).also { random.nextBytes(it) }
    private val nodes = table("nodes.tsv").map {
        Node(it[0], it[1], it[2], it[3], it[4].toDouble(), it[5].toDouble(), it[6], it[7].toInt(), it[8])
    }
    private val geo = table("geo.tsv")
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port get() = server!!.address.port
    val baseUrl get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): PanelStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "panel-stub").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { log("error: $e") } finally { ex.close() }
        }
        s.start()
        server = s
        log("panel stand-in listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    // ---- test-only controls (in-process; no request, setting or flag reaches them) ----

    /** Billing: marks the account paid for [days]. Only a test calls this. */
    @Synchronized fun setPaid(accountId: Long, days: Long = 30) {
        account(accountId).apply { paidUntil = now().plus(days, ChronoUnit.DAYS); plan = "month" }
    }

    /** Billing: lets the account take the trial once. Only a test calls this. */
    @Synchronized fun setTrialEligible(accountId: Long) { account(accountId).trialEligible = true }

    /** Moves the stand-in's clock forward, e.g. past the access token's expiry. */
    @Synchronized fun advanceClock(seconds: Long) { clockSkew += seconds }

    @Synchronized fun accountId(email: String? = null, telegramId: Long? = null): Long? =
        accounts.firstOrNull { (email != null && it.email == email) || (telegramId != null && it.telegramId == telegramId) }?.id

    @Synchronized fun devicesOf(accountId: Long): List<Device> = devices.filter { it.accountId == accountId }

    /** The Telegram bot: the user [telegramId] pressed Start with the deep link of [code]. */
    @Synchronized fun confirmTelegram(code: String, telegramId: Long): Boolean {
        val login = tgLogins[code.removePrefix("app_")]?.takeIf { it.until > now() } ?: return false
        login.telegramId = telegramId
        log("bot: telegram user $telegramId confirmed code $code (verify ${login.verifyCode})")
        return true
    }

    /** The last mail code sent to [email], as read from the log. */
    fun lastMailCode(email: String): String? =
        log.lastOrNull { it.startsWith("mail to $email:") }?.substringAfterLast(' ')

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path == "/api/app/v1/probe-object") return probe(ex)
        if (ex.requestMethod == "GET" && path.startsWith("/update/")) return update(ex, path.removePrefix("/update/"))
        val text = ex.requestBody.readBytes().decodeToString()
        val (status, reply) = try {
            val body = runCatching { Json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject }.getOrElse { throw Fail(400, "bad_json") }
            200 to synchronized(this) { route(ex, "${ex.requestMethod} $path", body) }
        } catch (f: Fail) {
            f.status to buildJsonObject { put("detail", f.detail) }
        }
        val bytes = reply.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, call: String, body: JsonObject): JsonObject = when (call) {
        "POST /api/app/v1/auth/tg/start" -> tgStart()
        "POST /api/app/v1/auth/tg/exchange" -> token(accountFor(confirmedTelegram(body.str("code"))))
        "POST /api/app/v1/auth/tg/link" -> tgLink(bearer(ex), confirmedTelegram(body.str("code")))
        "POST /api/auth/email/request" -> mailRequest(body.str("email"))
        "POST /api/auth/email/verify" -> mailVerify(body.str("email"), body.str("code"))
        "POST /api/app/v1/auth/refresh" -> refresh(ex)
        "GET /api/app/v1/session" -> session(bearer(ex), ex.requestHeaders.getFirst("X-Device-Token"))
        "POST /api/app/v1/devices" -> register(bearer(ex), body)
        "GET /api/app/v1/devices" -> deviceList(bearer(ex))
        "GET /api/app/v1/nodes" -> nodeList()
        "POST /api/app/v1/connect" -> connect(bearer(ex), body)
        "POST /api/app/v1/guest-config" -> config(nodes.first(), listOf(nodes.first()))
        "POST /api/app/v1/trial" -> trial(bearer(ex))
        "POST /api/app/v1/telemetry" -> { telemetry += body; log("telemetry: $body"); ok() }
        "GET /api/app/v1/geo" -> geo(ex.remoteAddress.address)
        "POST /stub/tg/confirm" -> {
            if (!ex.remoteAddress.address.isLoopbackAddress) throw Fail(403, "loopback_only")
            if (!confirmTelegram(body.str("code"), body.str("tg_user_id").toLong())) throw Fail(404, "unknown_code")
            ok()
        }
        else -> if (call.startsWith("DELETE /api/app/v1/devices/")) revoke(bearer(ex), call.substringAfterLast('/'))
                else throw Fail(404, "not_found")
    }

    // ---- sign-in ----

    private fun tgStart(): JsonObject {
        val code = (1..32).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")
        val verify = (10 + random.nextInt(90)).toString()
        tgLogins[code] = TgLogin(verify, now().plusSeconds(300))
        log("bot: login pending, code $code, verify $verify")
        return buildJsonObject { put("code", code); put("verify_code", verify); put("ttl_seconds", 300) }
    }

    /** 425 until the bot confirmed the code; 404 for an unknown or expired one. */
    private fun confirmedTelegram(code: String): Long {
        val login = tgLogins[code]?.takeIf { it.until > now() } ?: throw Fail(404, "unknown_code")
        val id = login.telegramId ?: throw Fail(425, "not_confirmed")
        tgLogins.remove(code)
        return id
    }

    private fun accountFor(telegramId: Long) =
        accounts.firstOrNull { it.telegramId == telegramId } ?: newAccount().also { it.telegramId = telegramId }

    private fun tgLink(acc: Account, telegramId: Long): JsonObject {
        if (acc.telegramId != null && acc.telegramId != telegramId) throw Fail(409, "telegram_already_linked")
        val other = accounts.firstOrNull { it.telegramId == telegramId && it !== acc }
        if (other != null) {
            accounts.remove(other)
            devices.filter { it.accountId == other.id }.forEach { it.accountId = acc.id }
            if (acc.paidUntil == null) { acc.paidUntil = other.paidUntil; acc.plan = other.plan }
        }
        acc.telegramId = telegramId
        return buildJsonObject {
            put("ok", true); put("merged", other != null); other?.let { put("merged_account_name", it.name) }
        }
    }

    private fun mailRequest(email: String): JsonObject {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "bad_email")
        val last = mailCodes[email]
        if (last != null && last.sentAt.plusSeconds(30) > now()) throw Fail(429, "too_often")
        val code = (100000 + random.nextInt(900000)).toString()
        mailCodes[email] = MailCode(code, now().plusSeconds(600), now())
        log("mail to $email: your sign-in code is $code")
        return ok()
    }

    private fun mailVerify(email: String, code: String): JsonObject {
        mailCodes[email]?.takeIf { it.until > now() && it.code == code } ?: throw Fail(401, "bad_code")
        mailCodes.remove(email)
        return token(accounts.firstOrNull { it.email == email } ?: newAccount().also { it.email = email })
    }

    private fun refresh(ex: HttpExchange): JsonObject {
        val acc = bearer(ex, ignoreExpiry = true)
        val device = deviceByToken(ex.requestHeaders.getFirst("X-Device-Token"))
        if (device?.accountId != acc.id) throw Fail(401, "invalid_device")
        return token(acc)
    }

    // ---- account ----

    private fun session(acc: Account, deviceToken: String?): JsonObject {
        deviceByToken(deviceToken)?.takeIf { it.accountId == acc.id }?.lastSeen = now()
        val active = paid(acc)
        return buildJsonObject {
            putJsonObject("subscription") {
                put("active", active)
                if (active) { put("plan", acc.plan); put("expires_at", acc.paidUntil.toString()) }
            }
            putJsonObject("ui") { put("show_renew_button", !active) }
            putJsonObject("probe_plan") {
                put("candidates", 3); put("payload_bytes", 2_000_000); put("warmup_bytes", 200_000)
                put("timeout_seconds", 10.0); put("interval_seconds", 900)
            }
            putJsonObject("switch_policy") {
                put("min_gain_ratio", 1.5); put("idle_min_gain_ratio", 1.2)
                put("confirm_samples", 3); put("cooldown_seconds", 300)
            }
            putJsonObject("reconnect_policy") { put("attempts", 3); putJsonArray("backoff_seconds") { add(1); add(3); add(10) } }
            putJsonObject("mirrors") { putJsonArray("api") {} }
            putJsonObject("news") { put("latest_post_id", 1); put("joined", false) }
            putJsonObject("trial") { put("available", acc.trialEligible && !acc.trialUsed) }
            put("telegram_linked", acc.telegramId != null)
        }
    }

    private fun trial(acc: Account): JsonObject {
        if (acc.trialUsed) return buildJsonObject { put("ok", true); put("already_processed", true) }
        if (!acc.trialEligible) throw Fail(402, "trial_unavailable")
        acc.trialUsed = true
        acc.paidUntil = now().plus(3, ChronoUnit.DAYS)
        acc.plan = "trial"
        return ok()
    }

    // ---- devices ----

    private fun register(acc: Account, body: JsonObject): JsonObject {
        val installId = body.str("install_id")
        val proofs = body["move_proofs"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val same = devices.firstOrNull { it.installId == installId }
        val device = when {
            same != null && same.accountId == acc.id -> same.apply { token = newToken() }
            same != null && sha256(same.token) !in proofs -> throw Fail(409, "install_in_use")
            else -> {
                if (same != null) devices.remove(same)
                if (devices.count { it.accountId == acc.id } >= deviceLimit) throw Fail(409, "device_limit")
                Device(nextId++, acc.id, body.str("platform"), installId, body["app_version"]?.jsonPrimitive?.content,
                    newToken(), now()).also { devices += it }
            }
        }
        device.lastSeen = now()
        return buildJsonObject {
            put("device_id", device.id); put("platform", device.platform)
            put("device_token", device.token); put("device_limit", deviceLimit)
        }
    }

    private fun deviceList(acc: Account): JsonObject {
        val own = devices.filter { it.accountId == acc.id }
        return buildJsonObject {
            putJsonArray("devices") {
                own.forEach { d ->
                    addJsonObject {
                        put("device_id", d.id); put("platform", d.platform)
                        put("install_hint", d.platform); put("last_seen_at", d.lastSeen.toString())
                    }
                }
            }
            put("device_limit", deviceLimit)
            put("slots_free", (deviceLimit - own.size).coerceAtLeast(0))
        }
    }

    private fun revoke(acc: Account, id: String): JsonObject {
        val device = devices.firstOrNull { it.id.toString() == id && it.accountId == acc.id }
            ?: throw Fail(404, "unknown_device")
        devices.remove(device)
        return ok()
    }

    // ---- nodes ----

    private fun nodeList() = buildJsonObject {
        putJsonArray("candidates") {
            nodes.forEach { n ->
                addJsonObject { put("node_id", n.id); put("country", n.country); put("flag", n.flag); put("score", n.score) }
            }
        }
        putJsonArray("countries") {
            nodes.groupBy { it.country }.forEach { (country, list) ->
                addJsonObject {
                    put("country", country); put("flag", list[0].flag)
                    put("mbps", list.maxOf { it.mbps }); put("role", list[0].role)
                }
            }
        }
    }

    private fun connect(acc: Account, body: JsonObject): JsonObject {
        val device = deviceByToken(body.str("device_token"))
        if (device?.accountId != acc.id) throw Fail(401, "unknown_device_token")
        if (!paid(acc)) throw Fail(402, "subscription_inactive")
        device.lastSeen = now()
        val country = body["country"]?.jsonPrimitive?.content
        val pool = if (country == null) nodes else nodes.filter { it.country == country }
        if (pool.isEmpty()) throw Fail(404, "unknown_country")
        val chosen = pool.firstOrNull { it.id == body.str("node_id") } ?: pool.maxBy { it.score }
        return config(chosen, listOf(chosen) + nodes.filter { it !== chosen })
    }

    /** Outbounds `<nodeId>-tcp`: VLESS over plain TCP to the node stand-ins; no routing section. */
    private fun config(chosen: Node, list: List<Node>) = buildJsonObject {
        put("node_id", chosen.id)
        putJsonArray("outbounds") {
            list.forEach { n ->
                addJsonObject {
                    put("tag", "${n.id}-tcp"); put("protocol", "vless")
                    putJsonObject("settings") {
                        putJsonArray("vnext") {
                            addJsonObject {
                                put("address", n.address); put("port", n.port)
                                putJsonArray("users") { addJsonObject { put("id", n.uuid); put("encryption", "none") } }
                            }
                        }
                    }
                    putJsonObject("streamSettings") { put("network", "tcp"); put("security", "none") }
                }
            }
        }
        putJsonObject("node_by_tag") { list.forEach { put("${it.id}-tcp", it.id) } }
        put("expires_at", now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
    }

    private fun geo(from: InetAddress) = buildJsonObject {
        val ip = from.address.fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xff) }
        val row = if (from.address.size != 4) null else geo.firstOrNull { r ->
            val (net, bits) = r[0].split('/')
            val base = InetAddress.getByName(net).address.fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xff) }
            val mask = (0xffffffffL shl (32 - bits.toInt())) and 0xffffffffL
            ip and mask == base and mask
        }
        put("available", row != null)
        put("via_node", false)
        if (row != null) putJsonObject("geo") {
            put("country_code", row[1]); put("country", row[2]); put("city", row[3])
            put("lat", row[4].toDouble()); put("lon", row[5].toDouble())
        }
    }

    // ---- downloads ----

    /** The throughput/liveness probe: N real (random) bytes for a live device token. */
    private fun probe(ex: HttpExchange) {
        val live = synchronized(this) { deviceByToken(ex.requestHeaders.getFirst("X-Device-Token")) != null }
        val size = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("size_bytes=") }
            ?.substringAfter('=')?.toLongOrNull()?.coerceIn(1, 200_000_000) ?: 1
        if (!live) {
            ex.sendResponseHeaders(401, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, size)
        var left = size
        while (left > 0) {
            val n = minOf(left, noise.size.toLong()).toInt()
            ex.responseBody.write(noise, 0, n)
            left -= n
        }
    }

    /** Serves a manifest only if one was placed in stubs/panel/update/ (none ships: it is signed offline). */
    private fun update(ex: HttpExchange, name: String) {
        val file = dir.resolve("panel/update").resolve(name).normalize()
        if (!file.startsWith(dir.resolve("panel/update").normalize()) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        ex.sendResponseHeaders(200, Files.size(file))
        Files.copy(file, ex.responseBody)
    }

    // ---- helpers ----

    private fun now() = Instant.now().plusSeconds(clockSkew)
    private fun ok() = buildJsonObject { put("ok", true) }
    private fun paid(acc: Account) = acc.paidUntil?.let { it > now() } == true
    private fun account(id: Long) = accounts.first { it.id == id }
    private fun newAccount() = Account(nextId++).also { accounts += it }
    private fun deviceByToken(token: String?) = token?.let { t -> devices.firstOrNull { it.token == t } }
    private fun newToken() = ByteArray(24).also { random.nextBytes(it) }.let { b64(it) }
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content ?: throw Fail(400, "missing_$key")
    private fun log(line: String) { log += line; println("[panel] $line") }

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.encodeToByteArray()).joinToString("") { "%02x".format(it) }

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    private fun hmac(s: String) = b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        .doFinal(s.encodeToByteArray()))

    /** HS256 access token: `sub` = account id, `exp` = now + accessTtlSeconds. */
    private fun token(acc: Account): JsonObject {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray())
        val claims = buildJsonObject {
            put("sub", acc.id.toString()); put("iat", now().epochSecond)
            put("exp", now().epochSecond + accessTtlSeconds); put("jti", newToken())
        }
        val unsigned = "$head.${b64(claims.toString().encodeToByteArray())}"
        return buildJsonObject { put("access_token", "$unsigned.${hmac(unsigned)}"); put("token_type", "bearer") }
    }

    private fun bearer(ex: HttpExchange, ignoreExpiry: Boolean = false): Account {
        val jwt = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: throw Fail(401, "no_token")
        val parts = jwt.split('.')
        if (parts.size != 3 || hmac("${parts[0]}.${parts[1]}") != parts[2]) throw Fail(401, "bad_token")
        val claims = Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        if (!ignoreExpiry && claims["exp"]!!.jsonPrimitive.long <= now().epochSecond) throw Fail(401, "token_expired")
        val id = claims.str("sub").toLong()
        return accounts.firstOrNull { it.id == id } ?: throw Fail(401, "unknown_account")
    }

    private fun table(name: String) = Files.readAllLines(dir.resolve("panel").resolve(name))
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
}

/** Standalone: `mvn test-compile exec:java@stubs` (or stubs/run); argument: the port, default 8780. */
fun main(args: Array<String>) {
    val panel = PanelStub().start(args.firstOrNull()?.toInt() ?: 8780)
    Runtime.getRuntime().addShutdownHook(Thread { panel.stop() })
    Thread.currentThread().join()
}
