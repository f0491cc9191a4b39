/*
 * Drives DesktopVpnCore against the FakeCore script in a temp directory, so each step can be
 * checked through the ports it opens and the arguments logged to calls.log. The first test covers
 * start, a probe proxy, a switch made through the API, and stop. The second makes the script exit
 * at once and checks how that failure is recorded.
 */
package xyz.obnorel.client.desktop.core

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import xyz.obnorel.client.core.CoreFailureKind
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.desktop.platform.NoSystemProxy
import java.nio.file.Files
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DesktopVpnCoreTest {
    private val dir = Files.createTempDirectory("core")
    private val binary = FakeCore.script(dir)
    private val runDir = dir.resolve("run")
    private val core = DesktopVpnCore({ binary }, NoSystemProxy, runDir)

    /**
     * Builds a minimal outbound whose JSON tag matches its config tag. The tag "reject" makes
     * FakeCore fail.
     */
    private fun outbound(tag: String) = OutboundConfig(tag, buildJsonObject { put("tag", tag); put("protocol", "vless") })

    @Test
    fun `start serves the proxy ports, switchActive goes through the api and stop leaves nothing`() = runBlocking {
        core.start(listOf(outbound("a"), outbound("b")), "a")
        assertTrue(core.isRunning())
        // FakeCore listens on every inbound in its config, so an accepting port shows that the
        // probe inbound for b was written into the config.
        val probe = core.openProbeProxy(outbound("b"))
        assertTrue(Ports.accepts(probe))

        core.switchActive("b")
        assertContains(dir.resolve("calls.log").readText(), "api ado --server=127.0.0.1:")
        assertTrue(core.isRunning())

        core.stop()
        assertFalse(core.isRunning())
        // The probe port must close once stop kills the process, and no file matching tunnel* may
        // remain in the run directory.
        assertFalse(Ports.accepts(probe))
        assertEquals(emptyList(), runDir.listDirectoryEntries("tunnel*"))
    }

    @Test
    fun `a core that exits at once is reported as a rejected config`() = runBlocking {
        // The detail checked below comes from the error line that FakeCore prints before it exits.
        assertFailsWith<IllegalStateException> { core.start(listOf(outbound("reject")), "reject") }
        assertEquals(CoreFailureKind.CONFIG_REJECTED, core.lastFailure()?.kind)
        assertContains(core.lastFailure()!!.detail, "rejected")
        assertFalse(core.isRunning())
    }
}
