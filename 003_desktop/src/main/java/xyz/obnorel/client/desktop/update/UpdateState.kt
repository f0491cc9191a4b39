/*
 * Possible stages of an update check and download, including failure.
 */
package xyz.obnorel.client.desktop.update

enum class UpdateState {
    IDLE,
    CHECKING,
    DOWNLOADING,
    READY,
    FAILED,
}
