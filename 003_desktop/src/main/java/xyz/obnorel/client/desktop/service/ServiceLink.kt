package xyz.obnorel.client.desktop.service

// Состояние связи со службой: готова к работе или недоступна с указанием причины.
sealed interface ServiceLink {
    data class Ready(val client: PrivilegedClient, val serviceVersion: String) : ServiceLink
    /**
     * detail defaults to empty, so only the problem is required.
     */
    data class Unavailable(val problem: ServiceProblem, val detail: String = "") : ServiceLink
}
