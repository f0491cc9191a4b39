/*
 * Signs out through the supplied callback, always giving THIS_DEVICE_UNLINKED as the reason.
 */
package xyz.obnorel.client.desktop

import xyz.obnorel.client.auth.SignOutReason

internal suspend fun signOutThisDevice(
    signOutFromSettings: suspend (SignOutReason) -> Unit,
) {
    signOutFromSettings(SignOutReason.THIS_DEVICE_UNLINKED)
}
