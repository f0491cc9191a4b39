package xyz.obnorel.client.desktop.platform

import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Обмен DNS-сообщениями через сокеты JVM: UDP-датаграмма либо TCP с 2-байтным префиксом длины.
 */
object SocketDnsTransport : DnsTransport {

    /** Потолок длины TCP-ответа в байтах; больший ответ отвергается. */
    private const val MAX_TCP_ANSWER = 4096

    override fun udp(server: InetSocketAddress, query: ByteArray, timeoutMillis: Int): ByteArray =
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            // A connected DatagramSocket accepts datagrams only from that server. Other senders
            // never reach receive.
            socket.connect(server)
            socket.send(DatagramPacket(query, query.size))
            // байты сверх размера буфера при приёме отрезаются
            val buffer = ByteArray(4096)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            buffer.copyOf(packet.length)
        }

    override fun tcp(server: InetSocketAddress, query: ByteArray, timeoutMillis: Int): ByteArray =
        Socket().use { socket ->
            val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
            socket.connect(server, tcpRemaining(deadline))
            val out = DataOutputStream(socket.getOutputStream())
            // writeShort keeps only the low 16 bits of the size, so the query must be at most
            // 65535 bytes.
            out.writeShort(query.size) // шапка длины, big-endian
            out.write(query)
            out.flush()
            // length-prefixed фрейм: 2-байтная шапка длины big-endian (RFC 1035 4.2.2).
            val input = socket.getInputStream()
            val header = tcpReadExactly(socket, input, deadline, 2)
            // Unsigned big-endian: header bytes 0x01 0x2C give 256 + 44 = 300.
            val length = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)
            if (length > MAX_TCP_ANSWER) throw IOException("DNS по TCP: слишком длинный ответ ($length)")
            tcpReadExactly(socket, input, deadline, length)
        }

    /**
     * Сколько миллисекунд осталось до [deadline]. Бросает [SocketTimeoutException], когда срок уже
     * вышел: ноль как таймаут сокета означал бы бесконечное ожидание.
     */
    private fun tcpRemaining(deadline: Long): Int {
        // Truncates to whole milliseconds: 0.9 ms left becomes 0 and counts as expired.
        val left = ((deadline - System.nanoTime()) / 1_000_000).toInt()
        if (left <= 0) throw SocketTimeoutException("DNS по TCP: срок вышел")
        return left
    }

    private fun tcpReadExactly(socket: Socket, input: InputStream, deadline: Long, n: Int): ByteArray {
        val buf = ByteArray(n)
        var got = 0
        while (got < n) {
            // каждое чтение ограничено оставшимся до общего срока временем
            socket.soTimeout = tcpRemaining(deadline)
            // read may return fewer bytes than asked, so the loop continues until exactly n bytes
            // arrive.
            val r = input.read(buf, got, n - got)
            if (r < 0) throw IOException("DNS по TCP: соединение закрыто посреди ответа")
            got += r
        }
        return buf
    }
}
