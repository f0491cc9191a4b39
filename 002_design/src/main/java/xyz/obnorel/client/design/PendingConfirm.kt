package xyz.obnorel.client.design

/** An action that waits for the user to confirm it. */
private sealed interface PendingConfirm {
    /**
     * Carries the id of the device to revoke once confirmed.
     */
    data class RevokeThisDevice(val deviceId: Long) : PendingConfirm

    data class RevokeOtherDevice(val deviceId: Long) : PendingConfirm

    data object SignOut : PendingConfirm
}
