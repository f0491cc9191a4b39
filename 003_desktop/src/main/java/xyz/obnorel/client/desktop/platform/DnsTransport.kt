package xyz.obnorel.client.desktop.platform

import java.net.InetSocketAddress

/** Сырой DNS-транспорт: отправляет готовый запрос и возвращает байты ответа. */
internal interface DnsTransport {
    /** UDP-запрос к [server]; ждать ответа не дольше [timeoutMillis]. */
    fun udp(server: InetSocketAddress, query: ByteArray, timeoutMillis: Int): ByteArray

    /**
     * TCP-запрос к [server] — повтор при обрезке (TC), когда ответ не влез в UDP-дейтаграмму.
     */
    fun tcp(server: InetSocketAddress, query: ByteArray, timeoutMillis: Int): ByteArray
}
