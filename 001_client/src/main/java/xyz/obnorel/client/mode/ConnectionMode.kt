package xyz.obnorel.client.mode

import xyz.obnorel.client.core.OutboundConfig

/**
 * Режим подключения — способ выбора транспорта.
 */
enum class ConnectionMode {
    /**
     * Авто: порядок каналов не меняется, своего выбора нет.
     */
    AUTO,

    /**
     * Скорость: впереди Reality TCP, затем xHTTP и gRPC,
     * hysteria2 — в самом хвосте.
     */
    FAST,

    /**
     * Стабильность: впереди xHTTP, gRPC и hysteria2,
     * Reality TCP — в запасе.
     */
    STEADY,

    /**
     * Из вайтлиста: порядок каналов не меняется.
     */
    WHITELIST,
}

/**
 * Определяет транспорт по тэгу `OutboundConfig`.
 * Схемой считается часть тэга после `<nodeId>-`, а без него — после
 * последнего `-`. Если схема не распознана, пробуется она же без цифр
 * в конце.
 */
fun transportOf(tag: String, nodeId: String? = null): Transport {
    // With a known nodeId, the whole rest of the tag is the scheme, so a node id containing '-' is
    // not cut apart. Otherwise only the last segment counts.
    val afterServer = if (nodeId != null && tag.startsWith("$nodeId-")) {
        tag.removePrefix("$nodeId-")
    } else {
        tag.substringAfterLast('-')
    }
    val scheme = afterServer.lowercase()
    // Trailing digits are tried only after an exact miss: "grpc2" becomes "grpc" and gives GRPC,
    // while "hy2" still matches exactly.
    return classify(scheme) ?: classify(scheme.trimEnd { it.isDigit() }) ?: Transport.OTHER
}

/** Понятное имя транспорта для интерфейса. */
fun transportLabel(transport: Transport): String = when (transport) {
    Transport.REALITY_TCP -> "Reality TCP"
    Transport.GRPC -> "gRPC"
    Transport.XHTTP -> "xHTTP"
    Transport.HY2 -> "hysteria2"
    Transport.OTHER -> "неизвестный"
}

private fun classify(scheme: String): Transport? = when (scheme) {
    "raw", "tcp" -> Transport.REALITY_TCP
    "grpc", "gun" -> Transport.GRPC
    "xhttp", "splithttp" -> Transport.XHTTP
    "hysteria2", "hysteria", "hy2" -> Transport.HY2
    else -> null
}

/**
 * Предпочтительный порядок каналов по режиму. Первый = пробовать
 * первым. Пустой список — порядок не меняется.
 */
private fun preference(mode: ConnectionMode): List<Transport> = when (mode) {
    ConnectionMode.AUTO -> emptyList()
    ConnectionMode.FAST -> listOf(
        Transport.REALITY_TCP,
        Transport.XHTTP,
        Transport.GRPC,
        Transport.HY2,
    )
    ConnectionMode.STEADY -> listOf(
        Transport.XHTTP,
        Transport.GRPC,
        Transport.HY2,
        Transport.REALITY_TCP,
    )
    ConnectionMode.WHITELIST -> emptyList()
}

/**
 * Переупорядочить каналы под `mode`: каналы группируются по узлу
 * (в порядке первого появления), внутри группы сортируются по
 * предпочтению транспорта.
 *
 * Исходный список возвращается без изменений, когда:
 * - у режима нет своего порядка (preference пусто), или
 * - каналов меньше двух.
 */
fun orderForMode(
    outbounds: List<OutboundConfig>,
    mode: ConnectionMode,
    nodeByTag: Map<String, String> = emptyMap(),
): List<OutboundConfig> {
    val pref = preference(mode)
    // Returns the same list instance, not a copy.
    if (pref.isEmpty() || outbounds.size < 2) return outbounds

    val groups: LinkedHashMap<String, MutableList<OutboundConfig>> = linkedMapOf()
    for (ob in outbounds) {
        // A tag missing from nodeByTag is its own group. With an empty map every group has one
        // member, so the order never changes.
        groups.getOrPut(nodeByTag[ob.tag] ?: ob.tag) { mutableListOf() }.add(ob)
    }
    // sortedBy is stable, so channels of equal rank keep their input order. Groups keep
    // first-appearance order.
    return groups.flatMap { (server, group) ->
        group.sortedBy { member ->
            val srv = nodeByTag[member.tag] ?: server
            // неизвестный транспорт — в конец группы
            pref.indexOf(transportOf(member.tag, srv)).let { if (it < 0) pref.size else it }
        }
    }
}
