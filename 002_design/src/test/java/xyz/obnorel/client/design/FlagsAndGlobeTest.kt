package xyz.obnorel.client.design

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FlagsAndGlobeTest {
    @Test
    fun whitelistNameIsRussianButBelgiumAndBelarusAreNot() {
        assertEquals("RU", countryCode("ЛТЕ - Белые списки"))
        assertNull(countryCode("Бельгия"))
        assertNull(countryCode("Беларусь"))
        assertEquals("DE", countryCode("germany"))
    }

    @Test
    fun globeTurnsTheShortWayEvenPastOneTurn() {
        assertEquals(560.0, blendYaw(500.0, -100.0, 0.5f), 1e-9)
        assertEquals(360.0, blendYaw(350.0, 10.0, 0.5f), 1e-9)
    }

    @Test
    fun worldCoastLoadsLandRingsOfLonLatPairs() {
        val rings = WorldCoast.rings
        assertTrue(rings.size > 100 && rings.all { it.size >= 6 && it.size % 2 == 0 })
        assertTrue(rings.all { r -> r.indices.all { i -> kotlin.math.abs(r[i]) <= if (i % 2 == 0) 180f else 90f } })
    }
}
