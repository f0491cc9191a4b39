/*
 * Holds one IPv4 route entry. Construction throws IllegalArgumentException for any destination,
 * mask or gateway that isIpv4Literal rejects. The interface index may be null, and the metric
 * defaults to 1.
 */
package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.core.isIpv4Literal

data class ManagedRoute(
    val destination: String,
    val mask: String,
    val gateway: String,
    val interfaceIndex: Int? = null,
    val metric: Int = 1,
) {
    init {
        require(isIpv4Literal(destination)) { "destination обязан быть адресом IPv4: $destination" }
        require(isIpv4Literal(mask)) { "mask обязана быть адресом IPv4: $mask" }
        require(isIpv4Literal(gateway)) { "gateway обязан быть адресом IPv4: $gateway" }
    }
}
