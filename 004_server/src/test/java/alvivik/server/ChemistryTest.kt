/*
 * Checks how elements spread in the world's chemistry grid. Elements are placed with ApplyElement
 * commands from player 1, then a quiet driver runs frames until a grid condition holds or the time
 * runs out.
 */
package alvivik.server

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ChemistryTest {
    private val d = Driver.quiet()
    private val grid = d.server.world.chemistry
    private fun apply(x: Int, y: Int, element: String) = d.server.send(Command.ApplyElement(1, x, y, element))

    @Test
    fun `fire spreads along oil and burns it`() {
        for (x in 2..8) apply(x, 3, "aceite")
        apply(2, 3, "fuego")
        assertTrue(d.run(5f, { grid.has(8, 3, "fuego") }))
        // Burning counts as fewer than four of the seven oil cells being left within ten seconds.
        assertTrue(d.run(10f, { (2..8).count { grid.has(it, 3, "aceite") } < 4 }))
    }

    @Test
    fun `electricity runs through water and not over dry ground`() {
        for (x in 2..8) apply(x, 3, "agua")
        apply(2, 3, "electricidad")
        assertTrue(d.run(2f, { grid.has(8, 3, "electricidad") }))
        // This is checked in the frame the run stops, so row 4 must still have no electricity when
        // the far end of the water row is reached.
        assertFalse(grid.has(8, 4, "electricidad"))
    }

    @Test
    fun `gas meeting fire fires explosions that the player caused, for chaos`() {
        for (x in 2..6) for (y in 2..4) apply(x, y, "gas")
        apply(2, 3, "fuego")
        assertTrue(d.run(2f, { d.saw("explosion") }))
        assertTrue(d.server.world.chaos.points > 0f)
        assertTrue(d.run(3f, { (2..6).none { x -> (2..4).any { y -> grid.has(x, y, "gas") } } }))
    }
}
