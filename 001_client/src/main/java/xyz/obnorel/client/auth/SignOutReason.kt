package xyz.obnorel.client.auth

/**
 * Pairs each sign-out reason with the text held in `wire`.
 */
enum class SignOutReason(val wire: String) {
    USER("by user"),
    THIS_DEVICE_UNLINKED("this device unlinked"),
}
