/*
 * Checks that WindowsSystemProxy changes the WinINet proxy values only through the Registry it is
 * given, here an in-memory map. The notify and shutdown-hook callbacks are passed in, so the test
 * can count notifications and run the restore itself.
 */
package xyz.obnorel.client.desktop.platform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowsSystemProxyTest {
    /**
     * A missing name reads as null and delete removes the key, so the whole map can be compared
     * with its earlier state, including keys that had to be deleted.
     */
    private class MemoryRegistry(val values: MutableMap<String, RegValue>) : Registry {
        override fun read(name: String) = values[name]
        override fun write(name: String, value: RegValue) { values[name] = value }
        override fun delete(name: String) { values.remove(name) }
    }

    @Test
    fun `enable points WinINet at the local proxy and disable restores what was there`() {
        val before = mapOf("ProxyEnable" to RegValue("REG_DWORD", "0x1"), "ProxyServer" to RegValue("REG_SZ", "corp:3128"))
        val registry = MemoryRegistry(before.toMutableMap())
        var notified = 0
        var hook: Runnable? = null
        val proxy = WindowsSystemProxy(registry, notifySystem = { notified++ }, installShutdownHook = { hook = it })

        proxy.enable("127.0.0.1:1081")
        proxy.enable("127.0.0.1:1082")
        assertEquals(RegValue("REG_SZ", "127.0.0.1:1082"), registry.values["ProxyServer"])
        assertEquals(RegValue("REG_DWORD", "0x1"), registry.values["ProxyEnable"])
        assertEquals(WindowsSystemProxy.DEFAULT_BYPASS, registry.values["ProxyOverride"]?.data)

        // The shutdown hook restores the values from before the first enable; ProxyOverride was absent.
        hook!!.run()
        assertEquals(before, registry.values)
        // Two enables and one restore give three notifications in all.
        assertEquals(3, notified)
    }

    @Test
    fun `clearStale switches off only our own leftover proxy`() {
        fun stale(server: String) = MemoryRegistry(
            mutableMapOf("ProxyEnable" to RegValue("REG_DWORD", "0x1"), "ProxyServer" to RegValue("REG_SZ", server)),
        )
        val ours = stale("127.0.0.1:1081")
        assertTrue(WindowsSystemProxy(ours, notifySystem = {}, installShutdownHook = {}).clearStale(setOf(1080, 1081)))
        assertEquals(RegValue("REG_DWORD", "0x0"), ours.values["ProxyEnable"])
        assertEquals("127.0.0.1:1081", ours.values["ProxyServer"]?.data)
        for (foreign in listOf("corp:1081", "127.0.0.1:3128")) {
            val registry = stale(foreign)
            assertFalse(WindowsSystemProxy(registry, notifySystem = {}, installShutdownHook = {}).clearStale(setOf(1081)))
            assertEquals("0x1", registry.values["ProxyEnable"]?.data)
        }
    }
}
