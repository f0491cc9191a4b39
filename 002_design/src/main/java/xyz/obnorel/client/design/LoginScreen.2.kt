package xyz.obnorel.client.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

// Row of tabs for choosing where the login is confirmed; the tab set depends on the device.
@Composable
private fun ConfirmDeviceTabs(
    language: LanguageChoice,
    device: LoginDevice,
    selected: ConfirmTab,
    onSelect: (ConfirmTab) -> Unit,
) {
    val tabs = when (device) {
        LoginDevice.DESKTOP -> listOf(
            ConfirmTab.PHONE to Str.LOGIN_CONFIRM_TAB_PHONE,
            ConfirmTab.COMPUTER to Str.LOGIN_CONFIRM_TAB_PC,
        )
        // The same ConfirmTab values get phone-specific labels here, so COMPUTER is shown as this
        // phone and PHONE as the other device. List order is the order on screen.
        LoginDevice.PHONE -> listOf(
            ConfirmTab.COMPUTER to Str.LOGIN_CONFIRM_TAB_THIS_PHONE,
            ConfirmTab.PHONE to Str.LOGIN_CONFIRM_TAB_OTHER_DEVICE,
        )
    }

    // A hovered tab's 0.05 tint sits on this 0.05 track, so it reads darker than the track.
    Row(
        Modifier
            .background(Palette.ink.copy(alpha = 0.05f), RoundedCornerShape(12.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for ((tab, label) in tabs) {
            val sel = tab == selected
            // Per-tab hover: the selected tab uses the surface colour; unselected tabs tint on hover.
            val tabHover = remember { MutableInteractionSource() }
            val hovered by tabHover.collectIsHoveredAsState()
            // Inner radius 9.dp is the track's 12.dp minus its 3.dp padding, so the corners stay
            // concentric. Hover and click share tabHover, and with indication = null the
            // background colour is the only feedback.
            Box(
                Modifier
                    .background(
                        if (sel) Palette.surface
                        else if (hovered) Palette.ink.copy(alpha = 0.05f)
                        else Color.Transparent,
                        RoundedCornerShape(9.dp),
                    )
                    .hoverable(tabHover)
                    .clickable(
                        interactionSource = tabHover,
                        indication = null,
                        onClick = { onSelect(tab) },
                    )
                    .padding(horizontal = 16.dp, vertical = 7.dp),
            ) {
                Text(
                    text(language, label),
                    color = if (sel) Palette.ink else Palette.inkMuted,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
    }
}
