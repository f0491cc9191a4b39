/*
 * Runs a read-respond loop where each received frame gets one reply: a refusal from framing or
 * parsing, or the session's own answer. The loop ends when input closes, a write fails, or a frame
 * is too large or malformed; a request the parser rejects leaves the connection open.
 */
package xyz.obnorel.client.desktop.service

import java.io.InputStream
import java.io.OutputStream

/**
 * Обслуживает один клиентский сеанс поверх произвольных потоков. Отвергнутая при разборе команда
 * сеанс не обрывает: клиент получает отказ с причиной.
 */
fun serveConnection(
    input: InputStream,
    output: OutputStream,
    session: PrivilegedSession,
    maxBytes: Int = MAX_FRAME_BYTES,
) {
    try {
        while (true) {
            val response =
                when (val frame = readFrame(input, maxBytes)) {
                    Frame.Closed -> return
                    is Frame.TooLong ->
                        ServiceResponse.Refused(Refusal.TOO_LARGE, "объявлено ${frame.declared} байт")
                    is Frame.Malformed -> ServiceResponse.Refused(Refusal.MALFORMED, frame.detail)
                    is Frame.Payload ->
                        when (val parsed = parseRequest(frame.text)) {
                            is RequestParse.Rejected -> ServiceResponse.Refused(parsed.reason, parsed.detail)
                            is RequestParse.Accepted -> session.handle(parsed.request)
                        }
                }
            // If the reply cannot be written, the loop ends without another attempt.
            runCatching { writeFrame(output, renderResponse(response), maxBytes) }
                .onFailure { return }
            // после слишком длинной или искажённой рамки соединение закрывается.
            if (response is ServiceResponse.Refused &&
                (response.reason == Refusal.TOO_LARGE || response.reason == Refusal.MALFORMED)
            ) {
                return
            }
        }
    } finally {
        // Runs on every exit, including exceptions from reading or handling, so the session is
        // always rolled back.
        session.rollback()
    }
}
