/*
 * Exposes the platform machine GUID as a nullable suspend function and, unlike the other adapters,
 * holds no graph.
 */
package xyz.obnorel.client.desktop

import xyz.obnorel.client.desktop.platform.machineGuid

internal class DesktopGraphMachineGuid : suspend () -> String? {
    override suspend operator fun invoke(): String? = machineGuid()
}
