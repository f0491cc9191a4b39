/*
 * Asks graph.api to revoke the device with the given id.
 */
package xyz.obnorel.client.desktop

internal suspend fun revokeDeviceById(graph: DesktopGraph, deviceId: Long) {
    graph.api.revokeDevice(deviceId)
}
