package xyz.obnorel.client.desktop.service

/**
 * The service's answer to one [ServiceRequest].
 */
sealed interface ServiceResponse {

    /** Success; [detail] is empty when there is nothing to report. */
    data class Ok(val detail: String = "") : ServiceResponse

    /** Handshake answer: the protocol and the service's version. */
    data class Hello(val protocol: Int, val serviceVersion: String) : ServiceResponse

    /** The request was refused for [reason]. */
    data class Refused(val reason: Refusal, val detail: String = "") : ServiceResponse
}
