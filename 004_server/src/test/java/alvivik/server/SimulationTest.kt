/*
 * Drives the server end to end through Driver, using player 1's input commands for moving,
 * shooting, kicking, dodging, throwing flasks, picking up weapons and fusing at altars. It also
 * loads the content pack from the mods folder and plays a room with waves. Most tests use a quiet
 * driver and add enemies, barrels, weapons and altars by hand. The last test builds its own driver
 * so that waves and the first card offer stay on.
 */
package alvivik.server

import alvivik.shared.content.ContentLoader
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SimulationTest {
    @Test
    fun `the core pack loads in strict mode`() {
        // The path is relative, so the test must run from a working directory that holds the mods
        // folder.
        val c = ContentLoader.load(File("mods"), strict = true)
        assertEquals(4, c.flaskTypes.size)
        assertTrue(c.chaos.tiers.last().frenzy)
    }

    @Test
    fun `moving, aiming and shooting kills an enemy for chaos, a crystal and experience`() {
        val d = Driver.quiet()
        val startX = d.player.x
        // Half a second of input with dx 1 must carry the player more than three units to the
        // right.
        d.run(0.5f) { d.at(it.x + 5f, it.y, dx = 1f) }
        assertTrue(d.player.x > startX + 3f)
        val enemy = d.server.world.addEnemy("bicho", d.player.x + 4f, d.player.y)
        // Runs until a crystal event is seen, aiming at the enemy's current position each frame.
        assertTrue(d.run(3f, { d.saw("cristal") }) { d.at(enemy.x, enemy.y, firing = true) })
        assertTrue(d.saw("disparo") && d.saw("muerte", "Bicho"))
        assertTrue(d.server.world.chaos.score > 0)
        assertTrue(d.player.experience > 0f)
    }

    @Test
    fun `dodge spends a charge, kick sends a barrel flying, next weapon switches the slot`() {
        val d = Driver.quiet()
        val p = d.player
        val barrel = d.server.world.addBarrel("barril_aceite", p.x + 1f, p.y)
        d.once(d.at(barrel.x, barrel.y, kick = true))
        assertTrue(d.saw("patada", "barril"))
        assertTrue(barrel.vx > 5f)
        d.once(d.at(p.x, p.y + 3f, dodge = true, next = true))
        assertTrue(d.saw("rodar"))
        assertTrue(p.dodgeCharges < 1f)
        // The same frame's next-weapon button leaves the active slot at 1.
        assertEquals(1, p.activeSlot)
    }

    @Test
    fun `a selected flask flies to the aim and spills its element`() {
        val d = Driver.quiet()
        val p = d.player
        val (tx, ty) = p.x + 5f to p.y
        d.once(d.at(tx, ty, throwFlask = true, flask = 2))
        assertEquals(2, p.selectedFlask)
        assertTrue(d.run(2f, { d.saw("frasco", "electricidad") }) { d.at(tx, ty) })
        assertTrue(d.server.world.chemistry.has(tx.toInt(), ty.toInt(), "electricidad"))
        // One throw uses one charge from the flask type's starting charges, within 0.1.
        assertEquals(d.server.content.flaskTypes[2].charges - 1f, p.charges[2], 0.1f)
    }

    @Test
    fun `a ground weapon is picked up and two weapons fuse at an altar`() {
        val d = Driver.quiet()
        val w = d.server.world
        val p = d.player
        w.groundWeapons.add(GroundWeapon(w.weapon("escopeta"), p.x, p.y))
        d.once(d.at(p.x + 1f, p.y, interact = true))
        assertEquals("Escopeta", p.weapon?.name)
        // Picking up is a swap: the held pistol is left on the ground in place of the shotgun.
        assertEquals("Pistola", w.groundWeapons.single().weapon.name)
        p.weapons[0] = w.weapon("pistola"); p.weapons[1] = w.weapon("mechero"); p.activeSlot = 0
        w.altars.add(Altar(p.x, p.y))
        d.once(d.at(p.x + 1f, p.y, interact = true))
        assertTrue(d.saw("fusion", "Soplete"))
        // After fusing, the second slot is empty and the result is recorded in the compendium.
        assertEquals(null, p.weapons[1])
        assertTrue("Soplete" in w.compendium)
    }

    @Test
    fun `waves arrive in a generated room and a killed player is announced`() {
        val server = GameServer.local(3L)
        val d = Driver(server)
        server.connect(1)
        server.world.generateRoom()
        // The flask cards are offered first, and the world waits for the choice.
        assertTrue(d.player.offeredCards.all { it.flask.isNotEmpty() } && d.player.offeredCards.isNotEmpty())
        server.send(Command.ChooseCard(1, 0))
        val before = server.world.enemies.size
        // After the choice, new enemies must arrive within four seconds.
        assertTrue(d.run(4f, { server.world.enemies.size > before }))
        d.player.health = 1f
        server.world.addEnemy("bicho", d.player.x, d.player.y)
        assertTrue(d.run(3f, { d.saw("jugador_muerto") }))
        // The death must record a non-empty cause.
        assertNotEquals("", d.player.cause)
    }
}
