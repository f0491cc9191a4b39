/*
 * The closed set of reasons a throughput probe can report for a failure.
 */
package xyz.obnorel.client.diag

/** Typed reason a throughput probe failed. */
enum class ProbeFailureReason {
    TIMEOUT,
    NO_BYTES,
    PROXY_FAILED,
    HTTP_STATUS,
    NO_RESPONSE,
    REFUSED,
    DNS_FAILED,
    TLS_FAILED,
    CONNECTION_DROPPED,
    UNKNOWN,
}
