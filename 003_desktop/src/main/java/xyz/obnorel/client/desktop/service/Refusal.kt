/*
 * Reasons sent back to the client in a refusal.
 */
package xyz.obnorel.client.desktop.service

/** Причина отказа. */
enum class Refusal {
    MALFORMED,
    UNKNOWN_COMMAND,
    FIELD_INVALID,
    TOO_LARGE,
    OUT_OF_ORDER,
    PROTOCOL_MISMATCH,
    OPERATION_FAILED,
}
