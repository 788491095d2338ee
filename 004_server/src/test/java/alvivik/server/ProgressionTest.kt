/*
 * Tests card progression for player 1 on a quiet driver. Experience triggers a level-up and a card
 * offer, and ChooseCard commands pick from offeredCards. Most tests set offeredCards directly to
 * known cards looked up by id, so the results do not depend on a random offer. choose sends the
 * command and then advances one frame, so the server has handled it before the assertions.
 */
package alvivik.server

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ProgressionTest {
    private val d = Driver.quiet()
    private val p = d.player
    private val progression = d.server.progression
    /**
     * single fails the test if the content holds no card, or more than one card, with that id.
     */
    private fun card(id: String) = d.server.content.cards.single { it.id == id }
    private fun choose(index: Int) { d.server.send(Command.ChooseCard(1, index)); d.run(GameServer.DT) }

    @Test
    fun `a level-up offers cards, pauses the world and ChooseCard applies one`() {
        progression.gainExperience(p, progression.required(1))
        assertEquals(2, p.level)
        assertEquals(3, p.offeredCards.size)
        // gainExperience is called outside Driver.run, so the event is not recorded yet, and the
        // check falls back to running one frame.
        assertTrue(d.saw("nivel", "2") || d.run(GameServer.DT, { d.saw("nivel", "2") }))
        val time = d.server.world.time
        d.run(0.5f)
        // World time is unchanged after half a second while the offer is open, which shows the
        // world is paused.
        assertEquals(time, d.server.world.time)
        p.offeredCards = listOf(card("vida_max"), card("dano"), card("cadencia"))
        choose(0)
        assertEquals(125f, p.maxHealth)
        assertTrue(p.offeredCards.isEmpty())
        assertTrue(d.saw("carta", "vida_max"))
    }

    @Test
    fun `banish takes the next pick out of every later offer`() {
        p.offeredCards = listOf(card("desterrar"), card("dano"), card("cadencia"))
        choose(0)
        assertTrue(p.banishing)
        // After the banish card, the other two cards stay offered for the pick that will be
        // banished.
        assertEquals(listOf("dano", "cadencia"), p.offeredCards.map { it.id })
        choose(0)
        assertTrue("dano" in p.banished)
        // The banished pick is not applied, so the damage upgrade stays at zero.
        assertEquals(0f, p.upgrades.damage)
        assertFalse(p.offeredCards.any { it.id == "dano" })
    }

    @Test
    fun `reshuffle shows new cards and choose two adds two more choices`() {
        p.offeredCards = listOf(card("barajar"), card("dano"), card("cadencia"))
        choose(0)
        assertTrue(p.offeredCards.isNotEmpty())
        assertTrue(p.offeredCards.none { it.id in setOf("barajar", "dano", "cadencia") })
        p.offeredCards = listOf(card("elegir_dos"), card("dano"), card("cadencia"))
        choose(0)
        assertEquals(1, p.pendingChoices)
        assertEquals(3, p.offeredCards.size)
    }

    @Test
    fun `a flask card gives its flask with full charges and is not offered again`() {
        p.flasks.clear(); p.charges.fill(0f)
        p.offeredCards = listOf(card("frasco_gas"))
        choose(0)
        val gas = d.server.content.flaskTypes.indexOfFirst { it.id == "gas" }
        assertEquals(setOf(gas), p.flasks)
        assertEquals(progression.maxCharges(p, gas), p.charges[gas])
        // Twenty fresh offers guard against the gas flask card showing up again by chance.
        repeat(20) { progression.offer(p); assertTrue(p.offeredCards.none { it.id == "frasco_gas" }) }
    }
}
