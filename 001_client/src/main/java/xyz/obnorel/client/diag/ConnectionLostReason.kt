package xyz.obnorel.client.diag

/**
 * Why an established tunnel connection dropped.
 */
enum class ConnectionLostReason {
    NETWORK_CHANGE,
    TIMEOUT,
    CORE_ERROR,
    USER_REQUEST,
    /**
     * Catch-all for a drop that fits none of the reasons above.
     */
    UNKNOWN
}
