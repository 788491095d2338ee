/*
 * Plays through the tutorial on a world of the tutorial's size. The Driver passes each frame's
 * events to the tutorial so it can track objectives. play sends scripted inputs for each stage id
 * and stops once a tutorial_etapa event names that stage. The stage test jumps to each phase in
 * order and clears the recorded events so earlier completions don't count. It then expects the
 * index to move one step after two more seconds.
 */
package alvivik.server

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TutorialTest {
    private val server = GameServer.local(11L, Tutorial.WIDTH, Tutorial.HEIGHT).apply { connect(1) }
    private val tutorial = Tutorial(server, 1).apply { prepare() }
    private val d = Driver(server, tutorial)
    /**
     * Stage inputs aim along the row at 30% of the tutorial height; the x positions are fixed
     * world coordinates.
     */
    private val row = Tutorial.HEIGHT * 0.30f
    private var frame = 0

    private fun nearestEnemy(p: Player) = server.world.enemies.filter { it.alive }.minByOrNull { it.distance2(p.x, p.y) }
    /**
     * With no live enemy, this aims one unit to the right without firing.
     */
    private fun shootNearest(p: Player) = nearestEnemy(p)?.let { d.at(it.x, it.y, firing = true) } ?: d.at(p.x + 1f, p.y)
    /**
     * Each axis is clamped to -1..1, so within one unit of the target the step shrinks toward
     * zero.
     */
    private fun walkTo(p: Player, x: Float, y: Float) = d.at(x, y, dx = (x - p.x).coerceIn(-1f, 1f), dy = (y - p.y).coerceIn(-1f, 1f))
    /** Throws [flask] at (x, y) once, then waits a second for it to land. */
    private fun throwAt(flask: Int, x: Float, y: Float) { d.once(d.at(x, y, throwFlask = true, flask = flask)); d.run(1f) }

    /**
     * Only a single press is sent, so the lighter must be the next weapon in the slots.
     */
    private fun useLighter() { if (d.player.weapon?.name != "Mechero") d.once(d.at(d.player.x + 1f, d.player.y, next = true)) }

    /** Plays the current stage the way a player would. */
    private fun play(stage: String) {
        val p = d.player
        val done = { d.saw("tutorial_etapa", stage) }
        when (stage) {
            "moverse" -> { d.once(d.at(p.x + 1f, p.y, dodge = true)); d.run(3f, done) { d.at(it.x + 1f, it.y, dx = 1f) } }
            "armas" -> { d.once(d.at(p.x + 1f, p.y, next = true)); d.once(d.at(p.x + 1f, p.y, next = true)); d.run(20f, done, ::shootNearest) }
            "patada" -> d.run(5f, done) { j ->
                val barrel = server.world.barrels.first()
                // Kicks once distance2 to the barrel is under 1.2, and otherwise walks toward it.
                if (j.distance2(barrel.x, barrel.y) < 1.2f) d.at(barrel.x, barrel.y, kick = true) else walkTo(j, barrel.x, barrel.y)
            }
            "quimica" -> {
                // Flasks 0 and 2 land on the same cell at row + 4, flask 1 at x 14 on the row, and
                // flask 3 at row - 4; each throw waits a second to land.
                throwAt(0, 10f, row + 4f); throwAt(2, 10f, row + 4f)
                throwAt(1, 14f, row); throwAt(3, 10f, row - 4f)
                useLighter()
                d.run(2f) { d.at(14f, row, firing = true) }
                d.run(4f, done) { d.at(10f, row - 4f, firing = true) }
            }
            "combo" -> {
                useLighter()
                d.run(2f, { p.x > 16f }) { walkTo(it, 16.5f, row) }
                d.run(6f, done) { d.at(23f, row, firing = true) }
            }
            "cartas" -> d.run(20f, done) { j ->
                val crystal = server.world.crystals.firstOrNull()
                when {
                    // An open offer is answered with ChooseCard directly, and no input is sent
                    // that frame.
                    j.offeredCards.isNotEmpty() -> { server.send(Command.ChooseCard(1, 0)); null }
                    // Crystals are walked to only once no live enemy is left; until then the
                    // nearest enemy is shot.
                    crystal != null && nearestEnemy(j) == null -> walkTo(j, crystal.x, crystal.y)
                    else -> shootNearest(j)
                }
            }
            "fusion" -> d.run(4f, done) { j -> if (j.distance2(16f, row) < 2f) d.at(16f, row, interact = true) else walkTo(j, 16f, row) }
        }
    }

    @Test
    fun `every stage completes through play and leads to the next`() {
        for ((i, phase) in tutorial.phases.withIndex()) {
            tutorial.jumpTo(i)
            d.events.clear()
            play(phase.id)
            assertTrue(d.saw("tutorial_etapa", phase.id), "stage ${phase.id}: ${phase.objectives.filterNot(tutorial::done)} not done")
            d.run(2f)
            // The two extra seconds give the tutorial time to move to the next phase after the
            // stage event.
            assertEquals(i + 1, tutorial.index)
        }
        assertTrue(tutorial.finished)
    }

    @Test
    fun `an action of a later stage does not count in this one`() {
        d.once(d.at(d.player.x + 1f, d.player.y, next = true))
        d.run(3f)
        // Switching weapon is only counted in a later stage, so in stage 0 it neither advances the
        // index nor marks the objective.
        assertEquals(0, tutorial.index)
        assertTrue(!tutorial.done(Tutorial.Objective.SWITCH_WEAPON))
    }
}
