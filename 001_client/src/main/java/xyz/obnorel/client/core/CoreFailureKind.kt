package xyz.obnorel.client.core

/**
 * Categories a core failure can be classified into.
 */
enum class CoreFailureKind {
    /**
     * Names are printed verbatim by CoreFailure.asLogLine, so renaming one changes log output.
     */
    BINARY_MISSING,
    CONFIG_REJECTED,
    NEVER_LISTENED,
    TUN_UNAVAILABLE,
    ROUTES_FAILED,
    TUNNEL_DEAD,
    SERVER_REFUSED,
    UNKNOWN,
}
