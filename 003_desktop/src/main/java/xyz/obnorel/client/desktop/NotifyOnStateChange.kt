/*
 * Turns each observed AppState value into at most one tray notification by comparing it with the
 * value kept in previousState. Callers must pass the same previousState holder on every call so
 * that transitions can be detected.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.state.AppState

/**
 * Fires a native OS notification on connection-state transitions: connected (only while
 * the window is hidden), dropped and reconnecting (regardless of the window), and
 * finally given up.
 */
internal fun notifyOnStateChange(
    language: LanguageChoice,
    stateFlow: State<AppState>,
    previousState: MutableState<AppState>,
    windowVisible: MutableState<Boolean>,
    trayState: TrayState,
) {
    val current = stateFlow.value
    val previous = previousState.value
    // The stored value is updated before a case is chosen, so each transition is seen only once.
    // The next call compares against this value even when no notification is sent.
    previousState.value = current
    val notification = when {
        // If the window is visible, Reconnecting to Connected sends nothing.
        current is AppState.Connected
            && previous !is AppState.Connected
            && !windowVisible.value
        -> Notification(
            title = text(language, Str.NOTIFY_CONNECTED_TITLE),
            message = text(language, Str.NOTIFY_CONNECTED_BODY, nodeLabel(current.nodeId)),
            type = Notification.Type.Info,
        )
        current is AppState.Reconnecting && previous is AppState.Connected -> Notification(
            title = text(language, Str.NOTIFY_DROPPED_TITLE),
            message = text(language, Str.NOTIFY_DROPPED_BODY),
            type = Notification.Type.Warning,
        )
        // Idle is treated as "given up" only after Reconnecting. Idle straight after Connected
        // falls through to null.
        current is AppState.Idle && previous is AppState.Reconnecting -> Notification(
            title = text(language, Str.NOTIFY_LOST_TITLE),
            message = text(language, Str.NOTIFY_LOST_BODY),
            type = Notification.Type.Error,
        )
        else -> null
    }
    // A null here means no transition matched, so nothing is sent.
    notification?.let(trayState::sendNotification)
}
