package xyz.obnorel.client.desktop.platform

import java.net.Inet4Address
import java.net.NetworkInterface

data class TunSubnet(val address: String, val mask: String, val gateway: String) {
    /** The /30 network whose last octet is one below [address]'s. */
    val prefix: String
        get() = "${address.substringBeforeLast('.')}.${address.substringAfterLast('.').toInt() - 1}/30"
}

/** Кандидаты TUN-подсети, перебираются по порядку; берётся первый,
 *  не пересекающийся с занятыми префиксами (см. [pickTunSubnet]). */
val TUN_SUBNET_CANDIDATES = listOf(
    TunSubnet("172.19.0.1", "255.255.255.252", "172.19.0.2"),
    TunSubnet("172.19.128.1", "255.255.255.252", "172.19.128.2"),
    TunSubnet("172.31.255.1", "255.255.255.252", "172.31.255.2"),
    TunSubnet("10.255.255.1", "255.255.255.252", "10.255.255.2"),
    TunSubnet("192.168.254.1", "255.255.255.252", "192.168.254.2"),
)

/** Первый не пересекающийся с [occupied] кандидат. null ⇒ все диапазоны заняты. */
fun pickTunSubnet(candidates: List<TunSubnet>, occupied: List<String>): TunSubnet? =
    candidates.firstOrNull { candidate ->
        occupied.none { overlaps(candidate.prefix, it) }
    }

/** Пересекаются ли два IPv4-префикса ("172.19.0.0/16"). */
fun overlaps(first: String, second: String): Boolean {
    // An unparseable prefix counts as non-overlapping, so it never blocks a candidate.
    val (firstAddress, firstBits) = parsePrefix(first) ?: return false
    val (secondAddress, secondBits) = parsePrefix(second) ?: return false
    val bits = minOf(firstBits, secondBits)
    // Kotlin masks shift counts to 5 bits, so -1 shl 32 would stay -1 and wrongly match nothing;
    // /0 is handled here instead.
    if (bits == 0) return true // /0 покрывает всё
    // For bits = 30 this gives 0xFFFFFFFC.
    val mask = -1 shl (32 - bits)
    return (firstAddress and mask) == (secondAddress and mask)
}

private fun parsePrefix(prefix: String): Pair<Int, Int>? {
    val address = prefix.substringBefore('/')
    // A bare address without "/len" is treated as /32.
    val bits = prefix.substringAfter('/', "32").toIntOrNull() ?: return null
    if (bits !in 0..32) return null
    val octets = address.split(".")
    if (octets.size != 4) return null
    var value = 0
    octets.forEach { octet ->
        val part = octet.toIntOrNull() ?: return null
        if (part !in 0..255) return null
        // Octets of 128 or more make the Int negative, which is harmless because it is only
        // compared after masking.
        value = value shl 8 or part
    }
    return value to bits
}

/** Префиксы ("a.b.c.d/len") всех не-loopback IPv4-адресов интерфейсов машины —
 *  занятое для [pickTunSubnet]. Ошибки перечисления → пустой список. */
fun occupiedPrefixes(): List<String> =
    runCatching {
        NetworkInterface.networkInterfaces().toList().flatMap { iface ->
            iface.interfaceAddresses.mapNotNull { entry ->
                val inet4 = entry.address as? Inet4Address ?: return@mapNotNull null
                if (inet4.isLoopbackAddress) return@mapNotNull null
                "${inet4.hostAddress}/${entry.networkPrefixLength}"
            }
        }
    }.getOrDefault(emptyList())
