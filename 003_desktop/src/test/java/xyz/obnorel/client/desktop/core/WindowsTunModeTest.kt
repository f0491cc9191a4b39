/*
 * Checks that WindowsTunMode.prepare decides whether to fall back, and records why, before any
 * route or service work is done. The route manager here fails every command as if the program
 * could not be started. openService records each call in opened and reports that the service is
 * not running.
 */
package xyz.obnorel.client.desktop.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.desktop.platform.WindowsRouteManager
import xyz.obnorel.client.desktop.service.ServiceLink
import xyz.obnorel.client.desktop.service.ServiceProblem
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsTunModeTest {
    private val outbounds = listOf(OutboundConfig("a", buildJsonObject { put("tag", "a"); put("protocol", "vless") }))
    /**
     * Every run call throws the IOException that a missing program gives. aliasByIndex finds no
     * alias, and no shutdown hook is installed.
     */
    private val noRouteCommand = WindowsRouteManager(
        Files.createTempDirectory("tun").resolve("routes.state"),
        run = { throw IOException("Cannot run program \"${it.first()}\"") },
        aliasByIndex = { null },
        installShutdownHook = {},
    )

    private fun tunMode(osName: String, opened: MutableList<String>) = WindowsTunMode(
        noRouteCommand, osName = osName, isElevated = { false }, wintunPresent = { true },
        openService = { opened += "pipe"; ServiceLink.Unavailable(ServiceProblem.NOT_RUNNING) },
    )

    @Test
    fun `off Windows TUN is refused as NOT_WINDOWS without touching routes or the service`() {
        val opened = mutableListOf<String>()
        val tun = tunMode("Linux", opened)
        // Off Windows, a request is refused with the OS name as detail, no request is refused as
        // NOT_REQUESTED, and the service is never opened.
        assertEquals(TunDecision.FallBack(TunRefusal.NOT_WINDOWS, "Linux"), tun.prepare(true, outbounds))
        assertEquals(TunDecision.FallBack(TunRefusal.NOT_REQUESTED), tun.prepare(false, outbounds))
        assertEquals(emptyList(), opened)
    }

    @Test
    fun `on Windows without rights a missing service refuses TUN as SERVICE_UNAVAILABLE`() {
        val opened = mutableListOf<String>()
        // Without elevation but with wintun present, the service is tried exactly once, and its
        // problem name becomes the refusal detail.
        val decision = tunMode("Windows 11", opened).prepare(true, outbounds)
        assertEquals(TunDecision.FallBack(TunRefusal.SERVICE_UNAVAILABLE, "NOT_RUNNING"), decision)
        assertEquals(listOf("pipe"), opened)
    }
}
