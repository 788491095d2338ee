package alvivik.shared

import alvivik.shared.chaos.Combo
import alvivik.shared.content.ChaosDef
import alvivik.shared.content.ComboTierDef
import alvivik.shared.content.Texts
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ComboAndTextsTest {
    private val def = ChaosDef(window = 2f, pointsPerChaos = 10f,
        tiers = listOf(ComboTierDef(1, 0f), ComboTierDef(2, 10f), ComboTierDef(3, 30f, frenzy = true)))

    @Test
    fun `chaos climbs the tiers and scores at the current multiplier`() {
        val c = Combo(def)
        assertEquals(50, c.add(5f))
        assertFalse(c.tierUp)
        c.add(6f)
        assertTrue(c.tierUp)
        assertEquals(2, c.multiplier)
        assertEquals(600, c.add(20f))
        assertTrue(c.inFrenzy)
        assertEquals(1f, c.progress())
        assertEquals(3, c.bestMultiplier)
    }

    @Test
    fun `the window drains and breaks the combo, and a mess-up loses it`() {
        val c = Combo(def)
        c.add(12f)
        assertEquals(0, c.update(1.5f))
        assertEquals(2, c.update(1f))
        assertFalse(c.enabled)
        assertEquals(1, c.multiplier)
        c.add(12f)
        assertEquals(2, c.lose())
        assertEquals(0f, c.points)
    }

    @Test
    fun `texts fill their placeholders and fall back to the key`() {
        val t = Texts(mapOf("hola" to listOf("Hola, {nombre}: nivel {nivel}")))
        assertEquals("Hola, Ana: nivel 3", t.pick("hola", "hola", "nombre" to "Ana", "nivel" to 3))
        assertEquals("falta", t.pick("falta"))
        assertFalse(t.has("falta"))
    }
}
