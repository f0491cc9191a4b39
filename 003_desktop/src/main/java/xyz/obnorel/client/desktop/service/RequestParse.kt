package xyz.obnorel.client.desktop.service

/**
 * Итог разбора запроса: принятый запрос или отказ с причиной.
 */
sealed interface RequestParse {
    data class Accepted(val request: ServiceRequest) : RequestParse

    /**
     * serveConnection copies reason and detail straight into the refusal it sends.
     */
    data class Rejected(val reason: Refusal, val detail: String = "") : RequestParse
}
