package xyz.obnorel.client.desktop

import xyz.obnorel.client.auth.SignOutReason

/**
 * Signs out with [SignOutReason.USER] as the reason.
 */
internal suspend fun signOutFromSettings(signOut: suspend (SignOutReason) -> Unit) {
    // A sign-out from settings always passes USER as the reason.
    signOut(SignOutReason.USER)
}
