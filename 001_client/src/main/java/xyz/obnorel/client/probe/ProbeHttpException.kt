package xyz.obnorel.client.probe

/** probe object ответил HTTP-ошибкой: сервер жив, но объект недоступен. */
class ProbeHttpException(
    val status: Int,
    message: String = "probe-object ответил HTTP $status",
) : RuntimeException(message)
