package xyz.obnorel.client.auth

/** Why continuing the device-limit replacement flow is blocked. */
enum class DeviceLimitProblem {
    /**
     * These names appear as-is in sign-in log lines, so renaming one changes logged text.
     */
    REVOKE_FAILED,

    SIGN_IN_FAILED,

    STILL_FULL,
}
