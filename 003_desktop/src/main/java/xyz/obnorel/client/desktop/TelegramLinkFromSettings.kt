/*
 * Turns the outcome of linking Telegram into the line shown in settings, or null when no line
 * applies. A Linked result first runs onLinked, then re-checks the tunnel only when accounts were
 * merged. A Failed result reuses the login screen's failure text.
 */
package xyz.obnorel.client.desktop

import kotlinx.coroutines.CoroutineScope
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.present.loginFailureKey
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str

/**
 * Settings' Link Telegram: the result line, chosen as the login screen chooses it. A merge moved
 * the other account's subscription into this one, so the subscription is re-read as the trial
 * button re-reads it.
 */
internal suspend fun CoroutineScope.linkTelegramFromSettings(graph: DesktopGraph, tunnel: DesktopTunnel, onLinked: () -> Unit): Phrase? =
    when (val result = graph.login.linkTelegram()) {
        is LoginState.Linked -> {
            onLinked()
            if (result.merged) recheckTunnel(tunnel)
            when {
                !result.merged -> Phrase.of(Str.LINK_TELEGRAM_OK)
                // For example, merged true with a name picks the named phrase; merged true with no
                // name falls to the plain merged phrase.
                result.mergedAccountName != null -> Phrase.of(Str.LINK_TELEGRAM_MERGED_NAMED, result.mergedAccountName)
                else -> Phrase.of(Str.LINK_TELEGRAM_MERGED)
            }
        }
        is LoginState.Failed -> Phrase.of(loginFailureKey(result.reason))
        else -> null
    }
