package xyz.obnorel.client.desktop.platform

/**
 * Sets the adapter's static IPv4 address and mask through netsh.
 */

fun setTunAddressCommand(name: String, subnet: TunSubnet): List<String> =
    listOf(
        "netsh", "interface", "ipv4", "set", "address",
        "name=$name", "static", subnet.address, subnet.mask,
    )

/**
 * Replaces the adapter's DNS list with [server] as the one primary server.
 */

fun setTunDnsCommand(name: String, server: String): List<String> =
    listOf(
        "netsh", "interface", "ipv4", "set", "dnsservers",
        "name=$name", "static", server, "primary", "validate=no",
    )

/**
 * Adds [server] to the adapter's DNS list at position [index].
 */

fun addTunDnsCommand(name: String, server: String, index: Int): List<String> =
    listOf(
        "netsh", "interface", "ipv4", "add", "dnsservers",
        "name=$name", server, "index=$index", "validate=no",
    )

/**
 * The bare resolver IP of a configured DNS endpoint — the address `netsh` eats. Null when
 * the string isn't a plain IPv4 literal.
 */
fun dnsServerAddress(server: String): String? {
    val host = server.substringAfter("://")
        .substringBefore("/")
        .substringBefore(":")
    val octets = host.split(".")
    val isIpv4 = octets.size == 4 && octets.all {
        // toIntOrNull also rejects octets too long for an Int, such as "99999999999".
        it.isNotEmpty() && it.all(Char::isDigit) && it.toIntOrNull()?.let { n -> n in 0..255 } == true
    }
    return host.takeIf { isIpv4 }
}
