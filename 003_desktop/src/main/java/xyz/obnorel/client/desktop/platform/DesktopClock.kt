/*
 * Backs Clock with wall-clock epoch milliseconds, which shift when system time changes.
 */
package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.platform.Clock

class DesktopClock : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
