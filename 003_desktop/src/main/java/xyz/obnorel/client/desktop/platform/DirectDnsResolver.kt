package xyz.obnorel.client.desktop.platform

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom

/**
 * Прямой DNS (RFC 1035) поверх транспорта [DnsTransport], без `InetAddress.getAllByName`.
 * Каждый запрос ограничен [timeoutMillis], а весь обход серверов — общим потолком [totalMillis],
 * который проверяется перед каждым следующим сервером.
 */
internal class DirectDnsResolver(
    private val servers: List<InetSocketAddress> = DEFAULT_SERVERS,
    private val timeoutMillis: Int = 1_500,
    private val transport: DnsTransport = SocketDnsTransport,
    private val random: SecureRandom = SecureRandom(),
    private val totalMillis: Long = 3_000,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /**
     * Обходит серверы по порядку, пока не истечёт [totalMillis]. Сервер с ошибкой ввода-вывода
     * пропускается; первый ответ с адресами или с NXDOMAIN — результат. Сначала спрашивается A,
     * а AAAA — только если A ничего не дал и запрошен [v6].
     */
    fun resolve(host: String, v4: Boolean, v6: Boolean): List<InetAddress> {
        // With neither family requested no server is contacted.
        if (!v4 && !v6) return emptyList()
        val deadline = clock() + totalMillis
        for (server in servers) {
            // The deadline is checked only before each server. One server can still take several
            // timeoutMillis: A and then AAAA, each possibly retried over TCP.
            if (clock() >= deadline) break
            val answer = try {
                askServer(server, host, v4, v6)
            } catch (e: IOException) {
                // This also covers a refusing rcode, a foreign id or a malformed reply, which all
                // move on to the next server. An invalid host name fails in DnsWire.query with
                // IllegalArgumentException, which is not caught here.
                continue
            }
            // An empty NOERROR answer tries the next server. NXDOMAIN ends the walk with an empty
            // list.
            if (answer.addresses.isNotEmpty() || answer.noSuchName) return answer.addresses
        }
        return emptyList()
    }

    private fun askServer(
        server: InetSocketAddress,
        host: String,
        v4: Boolean,
        v6: Boolean,
    ): DnsWire.Answer {
        if (v4) {
            val a = ask(server, host, DnsWire.TYPE_A)
            // If IPv6 was not requested, an empty A answer is returned as is.
            if (a.addresses.isNotEmpty() || a.noSuchName || !v6) return a
        }
        return ask(server, host, DnsWire.TYPE_AAAA)
    }

    /** Один запрос: id из [random], транспорт — UDP, при обрезке (TC) — повтор по TCP. */
    private fun ask(server: InetSocketAddress, host: String, type: Int): DnsWire.Answer {
        // The id is 16 bits, 0..65535. parse rejects a reply carrying any other id.
        val id = random.nextInt(0x10000)
        val query = DnsWire.query(id, host, type)
        val answer = DnsWire.parse(transport.udp(server, query, timeoutMillis), id, host, type)
        return if (answer.truncated) {
            DnsWire.parse(transport.tcp(server, query, timeoutMillis), id, host, type)
        } else {
            answer
        }
    }

    companion object {
        /** Setting that replaces the public servers below: `ip:port` entries, comma-separated. */
        const val SERVERS_PROPERTY = "opendoor.dns.servers"

        // Публичные DNS-серверы, опрашиваются по порядку: если первый недоступен, отвечают следующие.
        val DEFAULT_SERVERS: List<InetSocketAddress> = System.getProperty(SERVERS_PROPERTY)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.map { InetSocketAddress(InetAddress.getByName(it.substringBeforeLast(':')), it.substringAfterLast(':').toInt()) }
            ?: listOf(
            byteArrayOf(77, 88, 8, 8),
            byteArrayOf(8, 8, 8, 8),
            byteArrayOf(1, 1, 1, 1),
        ).map { InetSocketAddress(InetAddress.getByAddress(it), 53) }
    }
}
