package xyz.obnorel.client.auth

import kotlinx.coroutines.delay

// Default poll delay: the real coroutine delay.
internal val defaultPollDelay: suspend (Long) -> Unit = { millis -> delay(millis) }
