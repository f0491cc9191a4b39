package xyz.obnorel.client.auth

/** Cap on install_id replacements. */
private const val MAX_INSTALL_ID_REPLACEMENTS = 3

/**
 * In milliseconds, as passed to the poll delay: 2000 is two seconds.
 */
internal const val DEFAULT_POLL_INTERVAL_MILLIS = 2000L
internal const val DEFAULT_BOT_USERNAME = "example_login_helper"
