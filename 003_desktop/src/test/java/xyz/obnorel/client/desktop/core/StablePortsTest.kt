/*
 * Checks resolveStablePorts, which keeps a remembered http and socks pair only while both ports
 * are free and different. Also checks StablePortStore, which writes a pair to a file and loads
 * null for anything malformed.
 */
package xyz.obnorel.client.desktop.core

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StablePortsTest {
    /**
     * Fresh ports count up from 40000, so a replaced pair is predictable.
     */
    private val fresh = { n: Int -> List(n) { 40000 + it } }

    @Test
    fun `remembered free ports are kept, a busy or equal pair is replaced as a whole`() {
        // With no remembered pair the result is 1081 and 1080, unchanged. A busy 3000, or the
        // equal pair 3000 and 3000, gives fresh 40000 and 40001 with changed set.
        assertEquals(StablePortOutcome(1081, 1080, changed = false), resolveStablePorts(null, { true }, fresh))
        assertEquals(StablePortOutcome(3001, 3000, changed = false), resolveStablePorts(3001 to 3000, { true }, fresh))
        assertEquals(StablePortOutcome(40000, 40001, changed = true), resolveStablePorts(3001 to 3000, { it != 3000 }, fresh))
        assertEquals(StablePortOutcome(40000, 40001, changed = true), resolveStablePorts(3000 to 3000, { true }, fresh))
    }

    @Test
    fun `the store round-trips a pair and rejects a damaged one`() {
        val dir = Files.createTempDirectory("ports")
        // The sub directory does not exist yet, so save has to create it.
        val store = StablePortStore(dir.resolve("sub/ports.txt"))
        assertNull(store.load())
        store.save(3001, 3000)
        assertEquals(3001 to 3000, store.load())
        // A low port, an equal pair, a single value and a non-number must each load as null.
        for (bad in listOf("80:1080", "3000:3000", "3000", "x:1")) {
            Files.writeString(dir.resolve("sub/ports.txt"), bad)
            assertNull(store.load(), bad)
        }
    }
}
