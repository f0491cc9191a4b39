package xyz.obnorel.client.auth

/** Why an attempt cannot continue. */
enum class LoginFailure {
    TIMED_OUT,
    DEVICE_LIMIT_REACHED,
    UNKNOWN_USER,
    NETWORK,
    BAD_EMAIL,
    BAD_CODE,
    TOO_OFTEN,
    LINK_CONFLICT,
}
