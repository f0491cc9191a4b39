/*
 * Turns assembled outbound configs into a list of IPv4 dial addresses plus the tags whose
 * addresses cannot be used that way. scanNodeAddresses walks the outbounds in order and skips
 * addressless protocols. It asks dialAddressesOf for each remaining outbound's addresses and files
 * that outbound under exactly one of the two results. The JSON helpers read only string
 * primitives, so numbers and nulls never pass as addresses, and both result lists follow input
 * order.
 */
package xyz.obnorel.client.core

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Outbound protocols that carry no remote-server dial address; they are skipped by the scan.
 * Any other protocol falls through to extraction.
 */
private val ADDRESSLESS_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")

/**
 * Walks assembled Xray [outbounds] and collects their remote dial addresses.
 *
 * - Outbounds whose protocol is in [ADDRESSLESS_PROTOCOLS] (case-insensitive) are skipped.
 * - An outbound contributes its addresses only when every one of them is an IPv4 literal;
 *   addresses are kept distinct and in first-seen order.
 * - An outbound that yields no address, or any address that is not an IPv4 literal, is
 *   reported by tag in [NodeAddressScan.unresolvable] instead.
 */
fun scanNodeAddresses(outbounds: List<OutboundConfig>): NodeAddressScan {
    // Deduplicates across outbounds while keeping first-seen order.
    val addresses = LinkedHashSet<String>()
    val unresolvable = mutableListOf<String>()

    for (outbound in outbounds) {
        // A missing or non-string protocol gives null, which is not in the set, so that outbound
        // is still scanned.
        val protocol = (outbound.config["protocol"] as? JsonPrimitive)?.contentOrNullIfNotString()
        val protocolLower = protocol?.lowercase(Locale.ROOT)

        // Example: protocol "Freedom" lowercases to "freedom" and is skipped, so its tag appears
        // in neither list.
        if (protocolLower in ADDRESSLESS_PROTOCOLS) {
            continue
        }

        val found = dialAddressesOf(outbound.config)
        when {
            // A tag shared by several outbounds is listed once per outbound.
            found.isEmpty() -> unresolvable += outbound.tag
            found.any { !isIpv4Literal(it) } -> unresolvable += outbound.tag
            else -> addresses += found
        }
    }

    return NodeAddressScan(addresses = addresses.toList(), unresolvable = unresolvable)
}

/**
 * The dial addresses an outbound targets, verbatim: every `settings.vnext[].address`,
 * every `settings.servers[].address`, then `settings.address`. Non-string values are skipped.
 */
private fun dialAddressesOf(config: JsonObject): List<String> {
    // Without a settings object the outbound yields nothing, and the caller reports it as
    // unresolvable.
    val settings = config["settings"] as? JsonObject ?: return emptyList()
    // Order is vnext entries, then servers, then settings.address. Repeats survive here and are
    // collapsed by the caller's set.
    val servers = ((settings["vnext"] as? JsonArray).orEmpty() + (settings["servers"] as? JsonArray).orEmpty())
        .mapNotNull { entry -> ((entry as? JsonObject)?.get("address") as? JsonPrimitive)?.contentOrNullIfNotString() }
    val address = (settings["address"] as? JsonPrimitive)?.contentOrNullIfNotString()
    // settings.address comes after every array entry, so it is never first when arrays are
    // present.
    return servers + listOfNotNull(address)
}

/**
 * A missing or non-array value reads as empty, so an absent vnext still lets servers be read, and
 * the reverse.
 */
private fun JsonArray?.orEmpty(): List<JsonElement> {
    return this ?: emptyList()
}

/** Returns the primitive's string content only when it is a JSON string; nulls and numbers are skipped. */
private fun JsonPrimitive.contentOrNullIfNotString(): String? {
    // Without isString, a JSON number or null would turn into text such as "1234" or "null".
    return if (isString) content else null
}
