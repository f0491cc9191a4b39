/*
 * Looks up Windows network adapters through the IP Helper GetIfEntry2 call. An interface index
 * resolves to its alias or LUID, and an alias resolves back to a Java NetworkInterface index or
 * display name. For the reverse lookup, interfaces are scanned in order and the first one whose
 * alias matches exactly (case-sensitive) wins. Any exception or non-zero return code yields null.
 */
package xyz.obnorel.client.desktop.platform

import com.sun.jna.platform.win32.IPHlpAPI
import java.net.NetworkInterface

internal fun adapterAliasByIndex(index: Int): String? = runCatching {
    val row = IPHlpAPI.MIB_IF_ROW2()
    row.InterfaceIndex = index
    val rc = IPHlpAPI.INSTANCE.GetIfEntry2(row)
    if (rc != 0) return null
    // Alias is a fixed-size char buffer, so only the text before the first NUL is kept, and a
    // blank result becomes null.
    String(row.Alias).substringBefore('\u0000').trim().takeIf { it.isNotEmpty() }
}.getOrNull()

internal fun isUsableAdapterName(name: String): Boolean =
    name.isNotBlank() && name.none { ch ->
        ch == '\uFFFD' || ch in '\u2500' until '\u25A0' || ch.isISOControl()
    }

internal fun adapterLuidByIndex(index: Int): Long? = runCatching {
    val row = IPHlpAPI.MIB_IF_ROW2()
    row.InterfaceIndex = index
    val rc = IPHlpAPI.INSTANCE.GetIfEntry2(row)
    if (rc != 0) return null
    // A LUID of zero is treated as no result and becomes null.
    row.InterfaceLuid.takeIf { it != 0L }
}.getOrNull()

internal fun adapterDescriptionByAlias(
    alias: String,
    interfaces: () -> List<Pair<Int, String?>> = {
        NetworkInterface.networkInterfaces().toList().map { it.index to it.displayName }
    },
    aliasByIndex: (Int) -> String? = ::adapterAliasByIndex,
): String? = runCatching {
    interfaces().firstOrNull { (index, _) -> aliasByIndex(index) == alias }?.second
}.getOrNull()

internal fun adapterIndexByAlias(
    alias: String,
    interfaces: () -> List<Int> = {
        NetworkInterface.networkInterfaces().toList().map { it.index }
    },
    aliasByIndex: (Int) -> String? = ::adapterAliasByIndex,
): Int? = runCatching {
    interfaces().firstOrNull { index -> aliasByIndex(index) == alias }
}.getOrNull()
