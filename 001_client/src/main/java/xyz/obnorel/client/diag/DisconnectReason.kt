package xyz.obnorel.client.diag

/** Why the tunnel was taken down on purpose. */
enum class DisconnectReason { USER, RECONNECT, SIGN_OUT, APP_EXIT }
