package xyz.obnorel.client.desktop

import java.util.concurrent.CancellationException

/**
 * Liveness probe through the coordinator. CancellationException propagates;
 * any other failure of the probe is only logged.
 */
internal class TunnelAliveCheck(private val tunnel: DesktopTunnel) {
    suspend operator fun invoke() {
        try {
            tunnel.graph.coordinator.checkTunnelAlive()
        } catch (error: CancellationException) {
            // kotlinx's CancellationException is this class, so coroutine cancellation still ends
            // the caller.
            throw error
        } catch (error: Exception) {
            // Errors that are not Exceptions are not caught here.
            System.err.println("проверка живости туннеля не удалась: $error")
        }
    }
}
