package xyz.obnorel.client.probe

/** Узел доступен, если скачивание вернуло непустое тело или сервер ответил HTTP-ошибкой. */
fun reachabilityFrom(outcome: Result<DownloadSample>): Boolean {
    val cause = outcome.exceptionOrNull()
    return when {
        // A zero-byte body is unreachable. An HTTP error proves the server answered; any other
        // exception is unreachable.
        cause == null -> outcome.getOrThrow().bytes > 0
        else -> cause is ProbeHttpException
    }
}
