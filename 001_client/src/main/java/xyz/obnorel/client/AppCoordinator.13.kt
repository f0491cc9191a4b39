package xyz.obnorel.client

import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.core.OutboundConfig

internal const val PREFETCH_TIMEOUT_MILLIS = 5_000L

internal const val PROBE_WARMUP_MILLIS = 60_000L

internal const val MAX_TRANSPORT_ATTEMPTS = 3

/** Codes that mean the server refused the connect outright, so retrying is pointless. */
internal fun isDefinitiveConnectRefusal(code: ApiErrorCode): Boolean = when (code) {
    ApiErrorCode.UNAUTHORIZED,
    ApiErrorCode.SUBSCRIPTION_INACTIVE,
    ApiErrorCode.NOT_FOUND,
    ApiErrorCode.DEVICE_LIMIT_REACHED,
    ApiErrorCode.NOT_CONFIRMED,
    ApiErrorCode.INSTALL_IN_USE,
    -> true
    // Transient: rate limits, unavailability and transport faults may clear on their own.
    ApiErrorCode.RATE_LIMITED,
    ApiErrorCode.UNAVAILABLE,
    ApiErrorCode.TRANSPORT,
    -> false
}

/**
 * The transport suffixes server-built tags carry (`nl-ams-grpc`,
 * `nl-ams-hy2`).
 */
private val TRANSPORT_SUFFIXES = setOf("tcp", "grpc", "xhttp", "hy2")

/**
 * The node an outbound tag belongs to: the entry in [nodeByTag] when
 * present, else derived from the name. Tags shaped `<node>-<transport>`
 * map to their node (`nl-ams-grpc` → `nl-ams`); tags of any other shape
 * are left as-is, so they are their own node.
 */
internal fun nodeIdForTag(tag: String, nodeByTag: Map<String, String>): String {
    // An explicit mapping wins over the name, so a tag of any shape can be assigned to a node.
    nodeByTag[tag]?.let { return it }
    // The empty default means a tag without '-' never matches a suffix and stays its own node.
    val suffix = tag.substringAfterLast('-', "")
    // The length check keeps a bare "-grpc" from mapping to an empty node id.
    return if (suffix in TRANSPORT_SUFFIXES && tag.length > suffix.length + 1) {
        tag.substringBeforeLast('-')
    } else {
        tag
    }
}

/**
 * Moves [nodeId]'s tags in front of every other node, with [firstTag]
 * placed first of all. The remaining tags keep their relative order.
 */
internal fun promoteNode(
    outbounds: List<OutboundConfig>,
    nodeId: String,
    nodeByTag: Map<String, String>,
    firstTag: String,
): List<OutboundConfig> {
    val (mine, others) = outbounds.partition {
        // firstTag is promoted even when it belongs to another node.
        nodeIdForTag(it.tag, nodeByTag) == nodeId || it.tag == firstTag
    }
    // Example: a-tcp, b-grpc, a-hy2 with nodeId a and firstTag a-hy2 give a-hy2, a-tcp, b-grpc.
    return mine.filter { it.tag == firstTag } + mine.filterNot { it.tag == firstTag } + others
}
