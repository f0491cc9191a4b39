/*
 * Turns every interface the JVM reports into one NetworkAdapter, including interfaces whose
 * addresses are all filtered out, so an adapter can carry an empty address list.
 */
package xyz.obnorel.client.desktop.platform

import java.net.Inet4Address
import java.net.NetworkInterface

import xyz.obnorel.client.health.NetworkAdapter

/**
 * Сетевые адаптеры из [NetworkInterface] с их IPv4-адресами
 * (без loopback и link-local). При ошибке — пустой список.
 */
fun listNetworkAdapters(): List<NetworkAdapter> =
    runCatching {
        // Any exception while enumerating interfaces or addresses discards the whole result, not
        // just the failing interface.
        NetworkInterface.networkInterfaces().toList().map { nif ->
            NetworkAdapter(
                name = nif.name.orEmpty(),
                displayName = nif.displayName.orEmpty(),
                addresses = nif.inetAddresses().toList()
                    .filterIsInstance<Inet4Address>()
                    .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
                    .mapNotNull { it.hostAddress },
            )
        }
    }.getOrDefault(emptyList())
