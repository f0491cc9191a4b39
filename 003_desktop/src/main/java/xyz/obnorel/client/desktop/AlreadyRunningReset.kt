package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the "already running" notice again after eight seconds on screen. */
internal suspend fun resetAlreadyRunning(alreadyRunning: MutableState<Boolean>) {
    // If the coroutine is cancelled during the delay, the notice stays set.
    delay(8_000)
    alreadyRunning.value = false
}
