/*
 * A SystemProxy whose enable and disable do nothing, ignoring hostPort.
 */
package xyz.obnorel.client.desktop.platform

object NoSystemProxy : SystemProxy {
    override fun enable(hostPort: String) {}

    override fun disable() {}
}
