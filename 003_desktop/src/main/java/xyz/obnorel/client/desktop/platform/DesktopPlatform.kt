package xyz.obnorel.client.desktop.platform

import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface

import xyz.obnorel.client.platform.NetworkKind

/**
 * Classifies an adapter by its friendly name. `null` → UNKNOWN; matching is
 * done against lower-case English markers.
 */
internal fun classifyInterfaceName(displayName: String?): NetworkKind {
    // A null name gives UNKNOWN; lower-casing lets the markers match any case.
    val name = displayName?.lowercase() ?: return NetworkKind.UNKNOWN
    val wireless = listOf("wi-fi", "wifi", "wireless", "wlan", "802.11")
    // Wireless markers are tested first, so a name holding both kinds of marker is WIFI.
    if (wireless.any { name.contains(it) }) return NetworkKind.WIFI
    val wired = listOf("ethernet", "eth", "gigabit", "realtek pcie", "local area connection")
    if (wired.any { name.contains(it) }) return NetworkKind.ETHERNET
    return NetworkKind.UNKNOWN
}

/** Pulls the `SSID : x` line out of `netsh wlan show interfaces` output. */
internal fun parseWifiSsid(netshOutput: String): String? = netshOutput.lineSequence()
    .map { it.trim() }
    .firstOrNull { it.startsWith("SSID", ignoreCase = true) && !it.startsWith("BSSID", ignoreCase = true) }
    ?.substringAfter(':', "")
    ?.trim()
    ?.takeIf { it.isNotEmpty() }

/**
 * Name of the network on interface [ifIndex]: the connected Wi-Fi SSID via the
 * WinRT connectivity API, otherwise the name from `Get-NetConnectionProfile`.
 * PowerShell prints the name as comma-joined character codes, decoded by
 * [parseProfileNameOutput]. On failure the reason goes to [onFailure] and the
 * result is null.
 */
internal fun connectionProfileName(
    ifIndex: Int,
    onFailure: (String) -> Unit = {},
    run: (List<String>, Long) -> ProcessResult = { command, timeout -> runProcess(command, timeout) },
): String? = runCatching {
    // With Stop, any error inside the try falls through to the profile lookup, while a failing
    // lookup after it ends PowerShell with a non-zero exit code.
    val script = "\$ErrorActionPreference = 'Stop'; " +
        "\$name = \$null; " +
        "try { " +
        "\$guid = (Get-NetAdapter -InterfaceIndex $ifIndex).InterfaceGuid; " +
        "[void][Windows.Networking.Connectivity.NetworkInformation, Windows.Networking.Connectivity, ContentType = WindowsRuntime]; " +
        "foreach (\$p in [Windows.Networking.Connectivity.NetworkInformation]::GetConnectionProfiles()) { " +
        "if (\$p.IsWlanConnectionProfile -and \$p.NetworkAdapter -and ('{' + \$p.NetworkAdapter.NetworkAdapterId + '}') -eq \$guid) { " +
        "\$s = \$p.WlanConnectionProfileDetails.GetConnectedSsid(); " +
        "if (\$s) { \$name = \$s; break } } } } " +
        "catch {}; " +
        "if (-not \$name) { \$name = (Get-NetConnectionProfile -InterfaceIndex $ifIndex | Select-Object -First 1).Name }; " +
        "([int[]][char[]][string]\$name) -join ','"
    // This 8-second timeout is the one named in the timeout message.
    val result = run(
        listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", script),
        NAME_TIMEOUT_SECONDS,
    )
    if (result.exitCode != 0) {
        // Report the reason: a timeout, or the exit code with the first stderr line.
        val reason = when {
            result.stderr.startsWith("timed out") -> "PowerShell не уложился в 8 с"
            else -> "PowerShell: код ${result.exitCode} — " +
                result.stderr.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
                    .take(160)
        }
        // Guarded so a throwing callback can't reach getOrElse and be reported a second time as a
        // start failure.
        runCatching { onFailure(reason) }
        null
    } else parseProfileNameOutput(result.stdout)
}.getOrElse { error ->
    runCatching {
        onFailure("PowerShell не запустился: ${error::class.simpleName}")
    }
    null
}

/**
 * Parses PowerShell's comma-joined character codes back into the name.
 * A malformed last line or an oversized code yields null instead of a
 * corrupted name.
 */
internal fun parseProfileNameOutput(stdout: String): String? = runCatching {
    // Only the last non-empty line is decoded; any earlier output is ignored.
    val encoded = stdout.lineSequence()
        .map { it.trim() }
        .lastOrNull { it.isNotEmpty() }
        ?: return null
    // Rejects signs, spaces and empty fields before toInt; an empty stdout has already returned
    // null.
    if (!CHARACTER_CODES.matches(encoded)) return null
    val name = encoded
        .split(',')
        .map { code ->
            val value = code.toInt()
            // Five digits allow up to 99999, so 65536 passes the regex but fails here, giving
            // null. "72,105" decodes to "Hi".
            require(value <= UShort.MAX_VALUE.toInt())
            value.toChar()
        }
        .toCharArray()
        .let { String(it) }
        .trim()
    name.takeIf { it.isNotEmpty() }
}.getOrNull()

private val CHARACTER_CODES = Regex("""\d{1,5}(,\d{1,5})*""")

/** Interface that owns the default route. A connected UDP socket sends no packet. */
internal fun outboundInterface(): NetworkInterface? = runCatching {
    // Connecting a UDP socket only picks the route and local address; the documentation-range
    // address is never contacted.
    DatagramSocket().use { socket ->
        socket.connect(InetAddress.getByName("192.0.2.1"), 9)
        // No matching interface, or any exception, gives null.
        NetworkInterface.getByInetAddress(socket.localAddress)
    }
}.getOrNull()

/** Host's install GUID from the registry, or null when it can't be read or is empty. */
internal fun machineGuid(): String? = runCatching {
    RegExeRegistry("HKLM\\SOFTWARE\\Microsoft\\Cryptography")
        .read("MachineGuid")?.data?.trim()?.takeIf { it.isNotEmpty() }
}.getOrNull()

private const val NAME_TIMEOUT_SECONDS = 8L

/** Last step of the name script: the name as comma-joined character codes. */
internal const val NAME_OUTPUT =
    "([int[]][char[]][string]\$name) -join ','"
