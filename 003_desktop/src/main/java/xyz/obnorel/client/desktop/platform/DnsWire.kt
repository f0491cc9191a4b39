package xyz.obnorel.client.desktop.platform

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress

/**
 * DNS-провод (RFC 1035) для одного вопроса, чистый — байты в байты, без сокетов и времени.
 * Вход — ASCII DNS-имя. Идентификатор и серверы приходят снаружи, здесь — только форма байтов.
 */
internal object DnsWire {
    /** Тип записи A (IPv4, RFC 1035). */
    const val TYPE_A = 1

    /** Тип записи AAAA (IPv6, RFC 3596). */
    const val TYPE_AAAA = 28

    private const val CLASS_IN = 1

    /** RCODE «имя не существует» (NXDOMAIN): отрицательный результат, не отказ транспорта. */
    private const val RCODE_NXDOMAIN = 3

    /** Кадрировать запрос: заголовок с [id] и флагом RD (просим рекурсию), один вопрос [type]/IN по [host]. */
    fun query(id: Int, host: String, type: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeShort(id)
        out.writeShort(FLAG_RD) // флаги: RD
        out.writeShort(1) // QDCOUNT
        out.writeShort(0) // ANCOUNT
        out.writeShort(0) // NSCOUNT
        out.writeShort(0) // ARCOUNT
        // A trailing dot is dropped, so "example.com." encodes like "example.com": 7example3com0.
        // An empty host or ".." yields an empty label and fails the length check.
        for (label in host.trimEnd('.').split('.')) {
            // This is checked before encoding because US_ASCII encoding replaces non-ASCII
            // characters with '?' instead of failing.
            require(label.all { it.code < 128 }) { "имя не в ASCII: $label" }
            val raw = label.toByteArray(Charsets.US_ASCII)
            require(raw.size in 1..63) { "метка имени вне 1..63: $label" }
            out.writeByte(raw.size)
            out.write(raw)
        }
        out.writeByte(0) // завершающий корень
        out.writeShort(type)
        out.writeShort(CLASS_IN) // QTYPE / QCLASS
        return bytes.toByteArray()
    }

    /**
     * Разобрать ответ: проверить [id] и флаг ответа; при флаге TC вернуть обрезанный ответ
     * (повтор по TCP), иначе пройти секцию ответа и собрать адреса запрошенного типа.
     * NXDOMAIN — `noSuchName`, не ошибка. Любой другой rcode или порченый кадр — [IOException].
     */
    fun parse(message: ByteArray, id: Int, host: String, type: Int): Answer {
        val r = Reader(message)
        if (r.u16() != id) throw IOException("DNS: чужой идентификатор ответа")
        val flags = r.u16()
        if (flags and FLAG_QR == 0) throw IOException("DNS: это не ответ")
        val qd = r.u16()
        val an = r.u16()
        r.u16() // NSCOUNT
        r.u16() // ARCOUNT
        // TC is checked before rcode. A truncated reply goes to TCP whatever its rcode, and its
        // records are ignored.
        if (flags and FLAG_TC != 0) return Answer(emptyList(), truncated = true)
        // RCODE is the low four bits of the flags word.
        when (val rcode = flags and 0xF) {
            0 -> Unit // NOERROR
            RCODE_NXDOMAIN -> return Answer(emptyList(), truncated = false, noSuchName = true)
            else -> throw IOException("DNS: сервер отказал, rcode=$rcode")
        }
        // Each question is skipped as a name plus 2-byte QTYPE and 2-byte QCLASS.
        repeat(qd) { r.skipName(); r.skip(4) } // вопрос: имя + QTYPE + QCLASS
        val found = ArrayList<InetAddress>()
        repeat(an) {
            r.skipName()
            val rrType = r.u16()
            val rrClass = r.u16()
            r.skip(4) // TTL
            val rdLength = r.u16()
            // RDATA is always consumed so the cursor reaches the next record, even for skipped
            // records such as CNAME.
            val rdata = r.bytes(rdLength)
            // Any type other than A is expected to carry a 16-byte AAAA address.
            val expected = if (type == TYPE_A) 4 else 16
            // Owner names are not compared. Any matching-type record, including one for a CNAME
            // target, is kept under the queried host name.
            if (rrType == type && rrClass == CLASS_IN && rdLength == expected) {
                // getByAddress не обращается к сети: только связывает имя (без завершающей точки) с адресом
                found.add(InetAddress.getByAddress(host.trimEnd('.'), rdata))
            }
        }
        return Answer(found, truncated = false)
    }

    /**
     * Разобранный ответ. [noSuchName] — NXDOMAIN; адресный набор при нём всегда пуст.
     * [truncated] — ответ обрезан (TC), его нужно повторить по TCP.
     */
    class Answer(
        val addresses: List<InetAddress>,
        val truncated: Boolean,
        val noSuchName: Boolean = false,
    )

    /** Курсор по принятому кадру; чтение за его границей — [IOException]. */
    private class Reader(private val buf: ByteArray) {
        private var pos = 0

        private fun need(n: Int) {
            if (n < 0 || pos + n > buf.size) throw IOException("DNS: ответ обрезан")
        }

        fun u16(): Int {
            need(2)
            // Big-endian, network byte order.
            val v = ((buf[pos].toInt() and 0xFF) shl 8) or (buf[pos + 1].toInt() and 0xFF)
            pos += 2
            return v
        }

        fun skip(n: Int) {
            need(n)
            pos += n
        }

        fun bytes(n: Int): ByteArray {
            need(n)
            val out = buf.copyOfRange(pos, pos + n)
            pos += n
            return out
        }

        /** Пропустить DNS-имя, не возвращая его: секция вопроса нужна только как рамка, а не значение. */
        fun skipName() {
            while (true) {
                need(1)
                val len = buf[pos].toInt() and 0xFF
                when {
                    len == 0 -> {
                        pos += 1
                        return
                    }
                    // A compression pointer always ends the name. Its target is not followed
                    // because the name is only skipped.
                    len and 0xC0 == 0xC0 -> {
                        skip(2) // указатель сжатия: два байта и стоп
                        return
                    }
                    // The 0x40 and 0x80 prefixes are rejected.
                    len and 0xC0 != 0 -> throw IOException("DNS: неизвестный вид метки")
                    else -> skip(1 + len) // длина метки + сами байты
                }
            }
        }
    }

    /**
     * Header flag bits: QR is bit 15, TC bit 9, RD bit 8.
     */
    private const val FLAG_QR = 0x8000
    private const val FLAG_TC = 0x0200
    private const val FLAG_RD = 0x0100
}
