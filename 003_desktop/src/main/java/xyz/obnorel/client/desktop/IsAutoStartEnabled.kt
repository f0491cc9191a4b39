package xyz.obnorel.client.desktop

import xyz.obnorel.client.desktop.platform.AutoStart

/**
 * Whether launch-at-login is currently enabled.
 */
internal fun isAutoStartEnabled(autoStart: AutoStart): Boolean = autoStart.isEnabled()
