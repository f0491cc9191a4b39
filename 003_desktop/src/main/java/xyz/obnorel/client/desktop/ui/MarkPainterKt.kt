@file:JvmName("MarkPainterKt")

package xyz.obnorel.client.desktop.ui

import androidx.compose.ui.graphics.Color
import xyz.obnorel.client.design.Palette
import xyz.obnorel.client.state.AppState

/**
 * The tray leaf colour for each connection state: connected → brass, in flight → warn,
 * otherwise neutral. Only the leaf ever changes — [trayFrameColor] never is a state colour.
 */
fun trayLeafColor(state: AppState): Color =
    when (state) {
        is AppState.Connected -> Palette.brass
        AppState.Connecting, is AppState.Reconnecting -> Palette.warn
        // Every state is listed with no else, so a new AppState will not compile until it gets a
        // colour.
        AppState.SignedOut, AppState.SignedIn, AppState.Idle -> Palette.inkMuted
    }

/**
 * The tray frame colour, inverted against the taskbar: ground on a light taskbar, ink otherwise.
 */
fun trayFrameColor(lightTaskbar: Boolean): Color = if (lightTaskbar) Palette.ground else Palette.ink
