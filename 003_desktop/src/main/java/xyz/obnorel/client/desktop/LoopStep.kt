/*
 * Lists three loop steps as plain constants: probe, hold and end session.
 */
package xyz.obnorel.client.desktop

enum class LoopStep {
    /**
     * Reordering these changes their ordinals and compareTo results.
     */
    PROBE, HOLD, END_SESSION,
}
