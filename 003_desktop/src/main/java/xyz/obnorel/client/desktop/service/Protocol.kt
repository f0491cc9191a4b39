/*
 * Implements the wire protocol between the app and the service: requests and responses are JSON
 * objects carried in length-prefixed UTF-8 frames. parseRequest checks size and nesting depth
 * before parsing, then checks `op` and the permitted top-level keys, and then hands off to a
 * per-command parser that returns Accepted or Rejected with a Refusal reason. renderRequest,
 * renderResponse and parseResponse handle the other directions, using the same key names and enum
 * names as the parsers. readFrame and writeFrame move these strings over streams; readFrame
 * reports a short read or an oversized length as a Frame variant instead of throwing. The only
 * shared state is the immutable validation sets and one Json instance.
 */
package xyz.obnorel.client.desktop.service

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.RuRoutingProfile
import xyz.obnorel.client.core.isIpv4Literal

/**
 * Протокол общения приложения и службы.
 * Кадр — 4 байта длины (big-endian) + UTF-8 JSON.
 */

/** Версия протокола. */
const val PROTOCOL_VERSION: Int = 3

/** Наибольшая длина тела кадра. */
const val MAX_FRAME_BYTES: Int = 256 * 1024

/** Глубина JSON — от бомб, взрывающих разбор. */
const val MAX_JSON_DEPTH: Int = 32

/** Число узлов в `tunnel_up`. */
const val MAX_OUTBOUNDS: Int = 32

/** Число адресов-исключений. */
const val MAX_BYPASS_ADDRESSES: Int = 64

/** Порты, допустимые в `tunnel_up` и его `apiPort`: 1024..65535. */
const val MIN_ALLOWED_PORT: Int = 1024
const val MAX_ALLOWED_PORT: Int = 65535

/** Тег outbound'а. */
private val TAG_PATTERN = Regex("^[A-Za-z0-9._-]{1,64}$")

/** Имя адаптера. */
private val ADAPTER_PATTERN = Regex("^[A-Za-z0-9_-]{1,32}$")

/** Типы outbound'ов, которые служба принимает. */
private val ALLOWED_OUTBOUND_PROTOCOLS: Set<String> = setOf(
    "vless", "vmess", "trojan", "shadowsocks", "hysteria",
    "freedom", "blackhole",
)

/** Корневые ключи outbound'а, что служба принимает. */
private val ALLOWED_OUTBOUND_KEYS: Set<String> = setOf(
    "tag", "protocol", "settings", "streamSettings", "proxySettings", "mux", "sendThrough",
)

/** Множества ключей верхнего уровня кадра по имени команды — лишнее отвергается. */
private val allowedKeys: Map<String, Set<String>> = mapOf(
    "hello" to setOf("op", "protocol"),
    "tunnel_up" to setOf(
        "op", "outbounds", "activeTag", "httpPort", "socksPort", "probePorts",
        "adapter", "mtu", "telegramOnly", "routing", "directInterface", "apiPort",
    ),
    "switch_active" to setOf("op", "outbound"),
    "tunnel_down" to setOf("op"),
    "routes_bypass" to setOf("op", "addresses"),
    "routes_default" to setOf("op"),
    "routes_clear" to setOf("op"),
    "kill_switch_on" to setOf("op", "layer"),
    "kill_switch_off" to setOf("op", "layer"),
)

/**
 * Shared by parseRequest and parseResponse for parsing only; rendering uses JsonObject.toString,
 * so prettyPrint never affects the output.
 */
private val json = Json { prettyPrint = false }

/** Отказ разбора с причиной и пояснением. */
private fun reject(reason: Refusal, detail: String = ""): RequestParse.Rejected =
    RequestParse.Rejected(reason, detail)

/**
 * `op` не из списка — `UNKNOWN_COMMAND`, не `MALFORMED`.
 */
fun parseRequest(payload: String): RequestParse {
    // This compares the UTF-16 character count, not the UTF-8 byte count; readFrame has already
    // bounded the frame's byte length.
    if (payload.length > MAX_FRAME_BYTES) return reject(Refusal.TOO_LARGE)
    // The nesting scan runs before parseToJsonElement, so deeply nested input is refused before
    // the parser ever sees it.
    if (exceedsDepth(payload, MAX_JSON_DEPTH)) {
        return reject(Refusal.MALFORMED, "слишком глубоко")
    }
    val element = try {
        json.parseToJsonElement(payload)
    } catch (cause: Throwable) {
        // Any throwable from the parser becomes MALFORMED, with the parser's message, or an empty
        // string, as the detail.
        return reject(Refusal.MALFORMED, cause.message.orEmpty())
    }
    val root = element as? JsonObject
        ?: return reject(Refusal.MALFORMED, "запрос обязан быть объектом")
    // `op` must be a JSON string; `{"op": 5}` fails here as MALFORMED rather than as
    // UNKNOWN_COMMAND.
    val op = root.string("op") ?: return reject(Refusal.MALFORMED, "нет поля op")
    // The key table doubles as the list of known commands, so an op missing from allowedKeys never
    // reaches the when below.
    val permitted = allowedKeys[op] ?: return reject(Refusal.UNKNOWN_COMMAND, op)
    // Лишние ключи верхнего уровня отвергаются для любой команды.
    root.keys.firstOrNull { it !in permitted }
        ?.let { return reject(Refusal.FIELD_INVALID, "лишнее поле: $it") }

    // Each op in allowedKeys has a branch here; the else branch is reached only if a key is added
    // to the table without a matching branch.
    return when (op) {
        "hello" -> {
            // The version is only type-checked here: a quoted "3" or 3.0 is refused, and any
            // integer is accepted and passed on in Hello.
            val protocol = root.int("protocol")
                ?: return reject(Refusal.FIELD_INVALID, "protocol")
            RequestParse.Accepted(ServiceRequest.Hello(protocol))
        }

        "tunnel_up" -> parseTunnelUp(root)

        "switch_active" -> parseSwitchActive(root)

        "routes_bypass" -> parseRoutesBypass(root)

        "tunnel_down" -> RequestParse.Accepted(ServiceRequest.TunnelDown)
        "routes_default" -> RequestParse.Accepted(ServiceRequest.RoutesDefault)
        "routes_clear" -> RequestParse.Accepted(ServiceRequest.RoutesClear)

        "kill_switch_on" -> parseKillSwitch(root) { ServiceRequest.KillSwitchOn(it) }
        "kill_switch_off" -> parseKillSwitch(root) { ServiceRequest.KillSwitchOff(it) }

        else -> reject(Refusal.UNKNOWN_COMMAND, op)
    }
}

private fun parseKillSwitch(
    root: JsonObject,
    build: (KillSwitchLayer) -> ServiceRequest,
): RequestParse {
    // A missing layer, a non-string layer and a value that fromWire does not return all get the
    // same refusal.
    val layer = KillSwitchLayer.fromWire(root.string("layer"))
        ?: return reject(Refusal.FIELD_INVALID, "layer обязан быть одним из: routes, firewall")
    return RequestParse.Accepted(build(layer))
}

/**
 * Accepts 1 to 64 string IPv4 literals and keeps their order; duplicates are kept as they are.
 */
private fun parseRoutesBypass(root: JsonObject): RequestParse {
    val array = root["addresses"] as? JsonArray
        ?: return reject(Refusal.FIELD_INVALID, "addresses обязан быть массивом")
    if (array.isEmpty()) return reject(Refusal.FIELD_INVALID, "обход без единого адреса")
    if (array.size > MAX_BYPASS_ADDRESSES) return reject(Refusal.FIELD_INVALID, "слишком много адресов")
    val addresses = ArrayList<String>(array.size)
    for (element in array) {
        val primitive = element as? JsonPrimitive
        if (primitive == null || !primitive.isString) {
            return reject(Refusal.FIELD_INVALID, "адрес обязан быть строкой")
        }
        val address = primitive.content
        if (!address.isIpv4Literal()) return reject(Refusal.FIELD_INVALID, "не адрес IPv4: $address")
        addresses += address
    }
    return RequestParse.Accepted(ServiceRequest.RoutesBypass(addresses))
}

/**
 * Validates in a fixed order: outbounds, activeTag, ports, probe ports, apiPort, port uniqueness,
 * adapter, MTU, then the optional flags; the first failure is the one reported.
 */
private fun parseTunnelUp(root: JsonObject): RequestParse {
    val rawOutbounds = root["outbounds"] as? JsonArray
        ?: return reject(Refusal.FIELD_INVALID, "outbounds обязан быть массивом")
    if (rawOutbounds.isEmpty()) return reject(Refusal.FIELD_INVALID, "ни одного outbound'а")
    if (rawOutbounds.size > MAX_OUTBOUNDS) return reject(Refusal.FIELD_INVALID, "слишком много узлов")

    val outbounds = ArrayList<OutboundConfig>(rawOutbounds.size)
    // `add` returning false detects duplicate tags; the same set is used later to check activeTag
    // and the probePorts keys.
    val tags = LinkedHashSet<String>()
    for (element in rawOutbounds) {
        val outbound = element as? JsonObject
            ?: return reject(Refusal.FIELD_INVALID, "outbound обязан быть объектом")
        // Ключи outbound'а — только из разрешённого набора.
        outbound.keys.firstOrNull { it !in ALLOWED_OUTBOUND_KEYS }?.let {
            return reject(Refusal.FIELD_INVALID, "лишнее поле в outbound: $it")
        }
        val tag = outbound.string("tag") ?: return reject(Refusal.FIELD_INVALID, "outbound без тега")
        if (!TAG_PATTERN.matches(tag)) return reject(Refusal.FIELD_INVALID, "недопустимый тег: $tag")
        if (!tags.add(tag)) return reject(Refusal.FIELD_INVALID, "повторяющийся тег: $tag")
        val protocol = outbound.string("protocol")
            ?: return reject(Refusal.FIELD_INVALID, "outbound без протокола")
        if (protocol !in ALLOWED_OUTBOUND_PROTOCOLS) {
            return reject(Refusal.FIELD_INVALID, "неизвестный протокол: $protocol")
        }
        // Only the key names, tag and protocol are checked; the whole object, including settings
        // and streamSettings, is stored unchanged in OutboundConfig.
        outbounds += OutboundConfig(tag, outbound)
    }

    val activeTag = root.string("activeTag") ?: return reject(Refusal.FIELD_INVALID, "activeTag")
    if (activeTag !in tags) return reject(Refusal.FIELD_INVALID, "activeTag не из списка: $activeTag")

    // port() returns null both when the field is missing and when it is outside 1024..65535, so
    // both cases get the same refusal.
    val httpPort = root.port("httpPort") ?: return reject(Refusal.FIELD_INVALID, "httpPort")
    val socksPort = root.port("socksPort") ?: return reject(Refusal.FIELD_INVALID, "socksPort")

    // A missing probePorts means no probes; an explicit JSON null is not an object and is refused.
    val probeRaw = when (val probe = root["probePorts"]) {
        null -> JsonObject(emptyMap())
        is JsonObject -> probe
        else -> return reject(Refusal.FIELD_INVALID, "probePorts обязан быть объектом")
    }
    val probePorts = LinkedHashMap<String, Int>(probeRaw.size)
    // Each key must name an outbound from this request; for example, {"b": 20000} with only tag
    // "a" is refused.
    for ((tag, value) in probeRaw) {
        if (tag !in tags) return reject(Refusal.FIELD_INVALID, "замер для чужого тега: $tag")
        val primitive = value as? JsonPrimitive
        val port = primitive?.intOrNullStrict()
        if (port == null || !port.isAllowedPort()) {
            return reject(Refusal.FIELD_INVALID, "порт замера для $tag")
        }
        probePorts[tag] = port
    }

    // The check is on key presence: an explicit `"apiPort": null` is present, fails port(), and is
    // refused rather than treated as absent.
    val apiPort = if (root["apiPort"] != null) root.port("apiPort")
        ?: return reject(Refusal.FIELD_INVALID, "apiPort") else null

    // Порты не должны совпасть друг с другом.
    val allPorts = listOf(httpPort, socksPort) + probePorts.values + listOfNotNull(apiPort)
    // Ports must all differ; for example, httpPort 1080, socksPort 1081 and probePorts {"a": 1080}
    // give a list of 3 but a set of 2, so the request is refused.
    if (allPorts.toSet().size != allPorts.size) return reject(Refusal.FIELD_INVALID, "порты обязаны быть разными")

    val adapter = root.string("adapter") ?: return reject(Refusal.FIELD_INVALID, "adapter")
    if (!ADAPTER_PATTERN.matches(adapter)) {
        return reject(Refusal.FIELD_INVALID, "недопустимое имя адаптера: $adapter")
    }
    val mtu = root.int("mtu") ?: return reject(Refusal.FIELD_INVALID, "mtu")
    // The range is 576..9000 inclusive; 9001 is refused.
    if (mtu !in 576 until 9001) return reject(Refusal.FIELD_INVALID, "неправдоподобный MTU: $mtu")

    // Absent means false; a JSON null is a JsonPrimitive whose booleanOrNull is null, so it is
    // refused.
    val telegramOnly = when (val flag = root["telegramOnly"]) {
        null -> false
        is JsonPrimitive -> flag.booleanOrNull
            ?: return reject(Refusal.FIELD_INVALID, "telegramOnly обязан быть булевым")
        else -> return reject(Refusal.FIELD_INVALID, "telegramOnly обязан быть булевым")
    }
    // A missing routing gives RuRouting(); a present object that parseRouting cannot read is
    // refused instead of falling back to that default.
    val routing = when (val routing = root["routing"]) {
        null -> RuRouting()
        is JsonObject -> routing.parseRouting()
            ?: return reject(Refusal.FIELD_INVALID, "routing разобран неверно")
        else -> return reject(Refusal.FIELD_INVALID, "routing обязан быть объектом")
    }
    // This is optional and has no pattern check: a non-primitive or JSON null gives null, and a
    // number gives its literal text.
    val directInterface = (root["directInterface"] as? JsonPrimitive)?.contentOrNull

    return RequestParse.Accepted(
        ServiceRequest.TunnelUp(
            TunnelSpec(
                outbounds = outbounds,
                activeTag = activeTag,
                httpPort = httpPort,
                socksPort = socksPort,
                probePorts = probePorts,
                adapterName = adapter,
                mtu = mtu,
                telegramOnly = telegramOnly,
                routing = routing,
                directInterface = directInterface,
                apiPort = apiPort,
            ),
        ),
    )
}

/**
 * Both bounds are inclusive, so ports 1024 and 65535 are both accepted.
 */
private fun Int.isAllowedPort(): Boolean = this in MIN_ALLOWED_PORT..MAX_ALLOWED_PORT

/**
 * `switch_active` несёт один узел — разбирается по тем же правилам тега,
 * протокола и ключей, что и узлы `tunnel_up`.
 */
private fun parseSwitchActive(root: JsonObject): RequestParse {
    // Applies the same key, tag and protocol checks as one tunnel_up outbound; a single node
    // cannot repeat a tag, and the tag is not compared with any earlier list.
    val outbound = root["outbound"] as? JsonObject
        ?: return reject(Refusal.FIELD_INVALID, "outbound обязан быть объектом")
    outbound.keys.firstOrNull { it !in ALLOWED_OUTBOUND_KEYS }
        ?.let { return reject(Refusal.FIELD_INVALID, "лишнее поле в outbound: $it") }
    val tag = outbound.string("tag") ?: return reject(Refusal.FIELD_INVALID, "outbound без тега")
    if (!TAG_PATTERN.matches(tag)) return reject(Refusal.FIELD_INVALID, "недопустимый тег: $tag")
    val protocol = outbound.string("protocol")
        ?: return reject(Refusal.FIELD_INVALID, "outbound без протокола")
    if (protocol !in ALLOWED_OUTBOUND_PROTOCOLS) {
        return reject(Refusal.FIELD_INVALID, "неизвестный протокол: $protocol")
    }
    return RequestParse.Accepted(ServiceRequest.SwitchActive(OutboundConfig(tag, outbound)))
}

/**
 * Разбирает профиль маршрутизации и списки доменов `direct` / `tunnel`.
 * Неизвестный профиль или элемент списка, не являющийся примитивом, — `null`.
 */
private fun JsonObject.parseRouting(): RuRouting? {
    // Profile names must match exactly in upper case; a missing profile or "normal" returns null,
    // which the caller turns into a refusal.
    val profile = when ((this["profile"] as? JsonPrimitive)?.content) {
        "NORMAL" -> RuRoutingProfile.NORMAL
        "NONE" -> RuRoutingProfile.NONE
        "WHITELIST" -> RuRoutingProfile.WHITELIST
        else -> return null
    }
    // Отсутствующий список — пустой; элемент не примитив — отказ.
    fun List<JsonElement>.asStrings(): List<String>? {
        // The `return null` inside map is a non-local return from asStrings; a non-string
        // primitive contributes its literal text, such as "5".
        return map { (it as? JsonPrimitive)?.content ?: return null }
    }
    // A field that is present but is not an array is treated the same as a missing one.
    val direct = (this["direct"] as? JsonArray)?.asStrings()
    val tunnel = (this["tunnel"] as? JsonArray)?.asStrings()
    return RuRouting(profile, direct.orEmpty(), tunnel.orEmpty())
}

/** Сериализует запрос в JSON-строку. */
fun renderRequest(request: ServiceRequest): String {
    // Each request type maps to the op string that parseRequest's key table expects, and it writes
    // only keys that table permits for that op.
    val root = when (request) {
        is ServiceRequest.Hello -> buildJsonObject {
            put("op", "hello"); put("protocol", request.protocol)
        }
        is ServiceRequest.TunnelUp -> buildJsonObject {
            put("op", "tunnel_up")
            putJsonArray("outbounds") {
                // Each outbound's config object is written back exactly as it was stored during
                // parsing.
                for (outbound in request.spec.outbounds) add(outbound.config)
            }
            put("activeTag", request.spec.activeTag)
            put("httpPort", request.spec.httpPort)
            put("socksPort", request.spec.socksPort)
            putJsonObject("probePorts") {
                // The map is iterated in insertion order, which parseTunnelUp fills as a
                // LinkedHashMap.
                for ((tag, port) in request.spec.probePorts) put(tag, port)
            }
            put("adapter", request.spec.adapterName)
            put("mtu", request.spec.mtu)
            put("telegramOnly", request.spec.telegramOnly)
            // Null optional fields are left out entirely, because parseTunnelUp would refuse an
            // explicit null apiPort.
            request.spec.directInterface?.let { put("directInterface", it) }
            request.spec.apiPort?.let { put("apiPort", it) }
            putJsonObject("routing") {
                // The enum name is written here, and parseRouting matches that name as a literal
                // string.
                put("profile", request.spec.routing.profile.name)
                putJsonArray("direct") {
                    for (domain in request.spec.routing.directDomains) add(domain)
                }
                putJsonArray("tunnel") {
                    for (domain in request.spec.routing.tunnelDomains) add(domain)
                }
            }
        }
        is ServiceRequest.TunnelDown -> buildJsonObject { put("op", "tunnel_down") }
        is ServiceRequest.SwitchActive -> buildJsonObject {
            put("op", "switch_active")
            put("outbound", request.outbound.config)
        }
        is ServiceRequest.RoutesBypass -> buildJsonObject {
            put("op", "routes_bypass")
            putJsonArray("addresses") {
                for (address in request.addresses) add(address)
            }
        }
        is ServiceRequest.RoutesDefault -> buildJsonObject { put("op", "routes_default") }
        is ServiceRequest.RoutesClear -> buildJsonObject { put("op", "routes_clear") }
        is ServiceRequest.KillSwitchOn -> buildJsonObject {
            put("op", "kill_switch_on"); put("layer", request.layer.wire)
        }
        is ServiceRequest.KillSwitchOff -> buildJsonObject {
            put("op", "kill_switch_off"); put("layer", request.layer.wire)
        }
    }
    // JsonObject.toString produces compact JSON, which is the text writeFrame sends.
    return root.toString()
}

/** Сериализует ответ службы в JSON-строку. */
fun renderResponse(response: ServiceResponse): String {
    val root = when (response) {
        is ServiceResponse.Ok -> buildJsonObject {
            put("ok", true)
            // An empty detail is left out, and parseResponse turns a missing detail back into an
            // empty string.
            if (response.detail.isNotEmpty()) {
                put("detail", response.detail)
            }
        }

        is ServiceResponse.Hello -> buildJsonObject {
            put("ok", true)
            put("protocol", response.protocol)
            put("serviceVersion", response.serviceVersion)
        }

        is ServiceResponse.Refused -> buildJsonObject {
            put("ok", false)
            // The enum name is written here, and parseResponse looks it up again with
            // Refusal.entries by name.
            put("reason", response.reason.name)
            if (response.detail.isNotEmpty()) {
                put("detail", response.detail)
            }
        }
    }
    return root.toString()
}

/** Разбирает ответ службы; нераспознанный ответ — отказ `MALFORMED`. */
fun parseResponse(payload: String): ServiceResponse {
    // Local failures to read a response are reported as Refused, so callers handle them the same
    // way as refusals sent by the service.
    if (payload.length > MAX_FRAME_BYTES) return ServiceResponse.Refused(Refusal.TOO_LARGE)
    if (exceedsDepth(payload, MAX_JSON_DEPTH)) return ServiceResponse.Refused(Refusal.MALFORMED)
    val element = try {
        json.parseToJsonElement(payload)
    } catch (cause: Throwable) {
        return ServiceResponse.Refused(Refusal.MALFORMED, cause.message.orEmpty())
    }
    val root = element as? JsonObject ?: return ServiceResponse.Refused(Refusal.MALFORMED)

    // `ok` must be an unquoted boolean; "true" as a string, a missing key or 1 all give MALFORMED.
    val ok = (root["ok"] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()
        ?: return ServiceResponse.Refused(Refusal.MALFORMED)
    if (!ok) {
        // A reason name missing from Refusal, or no reason at all, becomes MALFORMED, while the
        // detail is kept.
        val reason = root.string("reason")?.let { name -> Refusal.entries.find { it.name == name } }
            ?: Refusal.MALFORMED
        return ServiceResponse.Refused(reason, root.string("detail").orEmpty())
    }
    // Hello and Ok are told apart only by whether an integer `protocol` is present; an ok reply
    // that carries one is read as Hello.
    val protocol = root.int("protocol")
    return if (protocol != null) {
        ServiceResponse.Hello(protocol, root.string("serviceVersion").orEmpty())
    } else {
        ServiceResponse.Ok(root.string("detail").orEmpty())
    }
}

// -- кадры ---------------------------------------------------------------------------------------

/**
 * Читает кадр: 4 байта длины и тело. Длина больше [maxBytes] — [Frame.TooLong].
 * [Frame.Closed] — сторона закрыла соединение без кадра.
 */
fun readFrame(input: InputStream, maxBytes: Int = MAX_FRAME_BYTES): Frame {
    val header = ByteArray(4)
    // Zero bytes means the peer closed cleanly between frames; 1 to 3 bytes means it closed
    // partway through a header.
    when (val read = input.readFully(header)) {
        0 -> return Frame.Closed
        4 -> Unit
        else -> return Frame.Malformed("обрыв в заголовке: $read из 4")
    }
    // The length is assembled big-endian in a Long so that a set top bit stays positive; for
    // example, 00 00 01 2C gives 300, and FF FF FF FF gives 4294967295, which becomes TooLong
    // instead of a negative size.
    val length =
        ((header[0].toLong() and 0xFF) shl 24) or
            ((header[1].toLong() and 0xFF) shl 16) or
            ((header[2].toLong() and 0xFF) shl 8) or
            (header[3].toLong() and 0xFF)
    if (length > maxBytes) return Frame.TooLong(length)
    // A zero-length frame is refused; a valid payload is never empty.
    if (length == 0L) return Frame.Malformed("пустой кадр")
    // toInt cannot overflow here because length is at most maxBytes, which is an Int.
    val body = ByteArray(length.toInt())
    val read = input.readFully(body)
    if (read != body.size) return Frame.Malformed("обрыв в теле: $read из ${body.size}")
    // The String constructor replaces invalid UTF-8 sequences instead of throwing, so bad bytes
    // show up later as a JSON parse failure.
    return Frame.Payload(String(body, Charsets.UTF_8))
}

/** Пишет кадр. Больше [maxBytes] — ошибка, а не молчаливая обрезка. */
fun writeFrame(output: OutputStream, text: String, maxBytes: Int = MAX_FRAME_BYTES) {
    val body = text.toByteArray(Charsets.UTF_8)
    // The size is checked before any byte is written, so an oversized text leaves nothing partial
    // on the stream.
    if (body.size > maxBytes) throw IOException("кадр длиннее $maxBytes байт: ${body.size}")
    // The header is the big-endian mirror of readFrame; toByte keeps the low 8 bits, so 300 bytes
    // are written as 00 00 01 2C.
    val header = byteArrayOf(
        (body.size ushr 24).toByte(),
        (body.size ushr 16).toByte(),
        (body.size ushr 8).toByte(),
        body.size.toByte(),
    )
    output.write(header)
    output.write(body)
    // Flushing makes the whole frame available to the peer, which is waiting in readFrame.
    output.flush()
}

/** Читает, сколько дали; возвращает число байт, при обрыве — меньше длины буфера. */
private fun InputStream.readFully(buffer: ByteArray): Int {
    // A single read may return fewer bytes than requested, so this loops until the buffer is full
    // or the stream ends.
    var offset = 0
    while (offset < buffer.size) {
        val read = try {
            read(buffer, offset, buffer.size - offset)
        } catch (e: EOFException) {
            -1
        }
        // Both -1 and 0 end the loop, and an EOFException is treated as -1; the caller tells a
        // short read apart by comparing the count with the buffer size.
        if (read <= 0) return offset
        offset += read
    }
    return offset
}

// -- разбор --------------------------------------------------------------------------------------

/**
 * Глубину считает до разбора, следя и за строками — скобка внутри строки
 * глубины не даёт.
 */
fun exceedsDepth(text: String, limit: Int): Boolean {
    // The count covers only brackets outside strings; for example, `["[[["]` reaches depth 1.
    // Balance is not checked, and a stray closing bracket is left for the parser to report.
    var depth = 0
    var inString = false
    var escaped = false
    for (char in text) {
        when {
            inString -> when {
                // The `escaped` flag skips exactly one character after a backslash, so `\"` does
                // not end the string.
                escaped -> escaped = false
                char == '\\' -> escaped = true
                char == '"' -> inString = false
            }
            char == '"' -> inString = true
            char == '{' || char == '[' -> {
                depth += 1
                // The scan returns as soon as the limit is passed; with a limit of 32, the 33rd
                // nested opener returns true.
                if (depth > limit) return true
            }
            char == '}' || char == ']' -> depth -= 1
        }
    }
    return false
}

/**
 * Only JSON strings count: a number, boolean, null, object or array under the key gives null.
 */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Число принимается только литералом: `"13082"` и `13082.0` в порт не идут. */
private fun JsonObject.int(key: String): Int? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    return primitive.intOrNullStrict()
}

private fun JsonObject.port(key: String): Int? = int(key)?.takeIf { it.isAllowedPort() }

/**
 * A JSON string is refused outright; otherwise the literal must parse as a Long, so 13082.0, 1e4,
 * true and null all give null.
 */
private fun JsonPrimitive.intOrNullStrict(): Int? {
    if (isString) return null
    val value = content.toLongOrNull() ?: return null
    // Values outside the Int range give null instead of wrapping; for example, 4294967296 becomes
    // null, not 0.
    return if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else null
}
