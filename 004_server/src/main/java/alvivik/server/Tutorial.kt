/*
 * Runs a staged training session for one player, with the world clock held at zero. The phases
 * list gives the stage order. prepare sets the server flags and builds the first stage. After
 * that, update is called with each batch of game events. It marks objectives from those events and
 * from polled world state, restocks the stage, and when every objective of the stage is met it
 * records the tick and sends "tutorial_etapa". After CELEBRATE_TICKS it moves to the next stage.
 * setUpPhase wipes the world and resets the per-stage counters each time the index changes.
 */
package alvivik.server

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Sala de entrenamiento: etapas de objetivos con el reloj pausado. */
class Tutorial(private val server: GameServer, private val playerId: Int) {

    enum class Objective { MOVE, DODGE, SHOOT, SWITCH_WEAPON, KILL, KICK_BARREL, WATER_SPARK, OIL_FIRE, GAS, COMBO, CARD, FUSION }
    class TutorialPhase(val id: String, val objectives: List<Objective>)

    /**
     * Returns null once index is past the last stage, which is exactly when finished is true.
     */
    val phase get() = phases.getOrNull(index)
    val finished get() = index >= phases.size
    fun done(o: Objective) = completed.contains(o)
    /**
     * doneAt is -1 outside a celebration; otherwise it holds the tick at which the current stage
     * was completed.
     */
    val celebrating get() = doneAt >= 0

    private val world = server.world
    private val content = server.content

    var index = 0
        private set
    private val completed = HashSet<Objective>()
    private var doneAt = -1L

    var travelled = 0f
        private set
    var kills = 0
        private set
    private var lastX = 0f
    private var lastY = 0f
    private var startingWeapon = 0
    /**
     * Tick of the first explosion in the combo stage, or -1 while the gas has not been lit.
     */
    private var litAt = -1L
    /**
     * Starts at 0, so the first update's tick gap is cut to 30 by the clamp below.
     */
    private var lastTick = 0L

    fun prepare() {
        server.spawnEnemies = false
        server.spawnObjects = false
        server.minHealth = 1f
        setUpPhase()
    }

    /**
     * Out-of-range requests are clamped: with seven phases, jumpTo(9) lands on index 6. Any
     * pending celebration is also cancelled.
     */
    fun jumpTo(i: Int) {
        index = i.coerceIn(0, phases.size - 1)
        completed.clear()
        doneAt = -1
        setUpPhase()
    }

    fun update(events: List<GameEvent>) {
        world.time = 0f
        val current = phase ?: return
        if (celebrating) {
            // Once 90 ticks have passed, the index advances. After the last stage, finished
            // becomes true and every later update stops at the null phase check.
            if (server.tick - doneAt >= CELEBRATE_TICKS) {
                doneAt = -1
                index++
                completed.clear()
                if (!finished) setUpPhase()
            }
            return
        }
        val j = player
        // Regeneración con un mínimo de un cuarto de la vida máxima.
        val dt = (server.tick - lastTick).coerceIn(0, 30)
        lastTick = server.tick
        j.health = (j.health + dt * GameServer.DT * REGENERATION).coerceIn(j.maxHealth * 0.25f, j.maxHealth)

        // Distance is summed as straight segments between updates. setUpPhase resets lastX and
        // lastY after teleporting the player, so that jump is not counted.
        val dx = j.x - lastX
        val dy = j.y - lastY
        travelled += sqrt(dx * dx + dy * dy)
        lastX = j.x
        lastY = j.y

        // Events go through mark, which ignores objectives outside the current stage. Kills only
        // accumulate in the "armas" stage.
        for (ev in events) when (ev.type) {
            "rodar" -> mark(Objective.DODGE)
            "disparo" -> mark(Objective.SHOOT)
            "muerte" -> if (current.id == "armas") kills++
            "patada" -> if (ev.text == "barril") mark(Objective.KICK_BARREL)
            "explosion" -> { mark(Objective.GAS); if (current.id == "combo" && litAt < 0) litAt = server.tick }
            "fusion" -> mark(Objective.FUSION)
            "carta" -> mark(Objective.CARD)
        }
        // These conditions are polled every update rather than driven by events.
        if (travelled >= TRAVEL) mark(Objective.MOVE)
        if (j.activeSlot != startingWeapon) mark(Objective.SWITCH_WEAPON)
        if (kills >= VOLUNTEERS) mark(Objective.KILL)
        if (hasMix("agua", "electricidad")) mark(Objective.WATER_SPARK)
        if (hasMix("aceite", "fuego")) mark(Objective.OIL_FIRE)
        if (world.chaos.multiplier >= COMBO_TARGET) mark(Objective.COMBO)

        // Restocking runs before the completion check on the same update.
        restock(current)
        // After doneAt is set, the next update takes the celebrating branch, so this event fires
        // once per stage.
        if (current.objectives.all { it in completed }) {
            doneAt = server.tick
            server.sendEvent("tutorial_etapa", j.x, j.y, current.id)
        }
    }

    /**
     * Stage ids are matched as strings in update, setUpPhase and restock.
     */
    val phases = listOf(
        TutorialPhase("moverse", listOf(Objective.MOVE, Objective.DODGE)),
        TutorialPhase("armas", listOf(Objective.SHOOT, Objective.SWITCH_WEAPON, Objective.KILL)),
        TutorialPhase("patada", listOf(Objective.KICK_BARREL)),
        TutorialPhase("quimica", listOf(Objective.WATER_SPARK, Objective.OIL_FIRE, Objective.GAS)),
        TutorialPhase("combo", listOf(Objective.COMBO)),
        TutorialPhase("cartas", listOf(Objective.CARD)),
        TutorialPhase("fusion", listOf(Objective.FUSION))
    )

    private fun mark(o: Objective) {
        if (phase?.objectives?.contains(o) == true) completed.add(o)
    }

    /**
     * cleanUp must run first so the props placed below are the only ones in the world. setUpPhase
     * must be called again after every index change.
     */
    private fun setUpPhase() {
        cleanUp()
        val j = player
        j.x = START_X
        j.y = rowY
        j.vx = 0f
        j.vy = 0f
        j.health = j.maxHealth
        lastX = j.x
        lastY = j.y
        travelled = 0f
        kills = 0
        litAt = -1
        // La EXP solo cuenta en la etapa de cartas.
        server.progression.experienceEnabled = phase?.id == "cartas"
        val cy = rowY
        when (phase?.id) {
            "armas" -> {
                giveTwoWeapons(j)
                // The slot is recorded after the weapons are handed out, so any later change of
                // slot marks SWITCH_WEAPON.
                startingWeapon = j.activeSlot
                volunteers(VOLUNTEERS)
            }
            "patada" -> {
                world.addBarrel("barril_aceite", 13f, cy)
                repeat(2) { i -> frozenEnemy(19f + i * 1.2f, cy, gasImmune = false) }
            }
            "quimica" -> frozenEnemy(18f, cy, gasImmune = false)
            "combo" -> gasCloud()
            "cartas" -> {
                // Experience is set one below progression.required for the current level.
                j.experience = server.progression.required(j.level) - 1f
                volunteers(VOLUNTEERS)
            }
            "fusion" -> {
                giveTwoWeapons(j)
                world.altars.add(Altar(16f, cy))
            }
        }
        server.sendEvent("aparece", j.x, j.y)
    }

    /**
     * Only empty slots are filled; weapons the player already holds in slots 0 and 1 are kept.
     */
    private fun giveTwoWeapons(j: Player) {
        if (j.weapons[0] == null) j.weapons[0] = world.weapon("pistola")
        if (j.weapons[1] == null) j.weapons[1] = world.weapon("mechero")
    }

    /**
     * In "armas", only the missing kills are respawned. For example, after 1 kill with none alive,
     * 2 new enemies appear.
     */
    private fun restock(current: TutorialPhase) {
        val j = player
        when (current.id) {
            "armas" -> if (Objective.KILL !in completed && world.enemies.none { it.alive }) volunteers(VOLUNTEERS - kills)
            "patada" -> if (world.barrels.none { it.alive }) world.addBarrel("barril_aceite", insideX(j.x + 3f), insideY(j.y))
            "quimica" -> {
                fillFlasks(j)
                if (Objective.OIL_FIRE !in completed && world.enemies.none { it.alive })
                    frozenEnemy(18f, rowY, gasImmune = false)
            }
            "combo" -> {
                fillFlasks(j)
                // mientras no se haya encendido, rellena la nube de gas cada 60 ticks
                if (litAt < 0 && server.tick % 60L == 0L) fillCloud()
                // si el caos se apagó tras encender el gas, se reinicia la demostración
                if (litAt >= 0 && !world.chaos.enabled && server.tick - litAt > CLOUD_REBUILD_TICKS) {
                    // cleanUp also clears every chemistry cell, so the cloud and its ring are
                    // rebuilt from scratch. gasCloud sets litAt back to -1.
                    cleanUp()
                    gasCloud()
                }
            }
            "cartas" -> if (world.enemies.none { it.alive } && world.crystals.isEmpty() && j.offeredCards.isEmpty()) {
                j.experience = maxOf(j.experience, server.progression.required(j.level) - 1f)
                volunteers(VOLUNTEERS)
            }
        }
    }

    private fun fillFlasks(j: Player) {
        // Every flask type is set to the maximum charge progression reports for this player.
        for (i in 0 until content.flaskTypes.size) j.charges[i] = server.progression.maxCharges(j, i)
    }

    /** Añade n enemigos "bicho" cerca del borde derecho, repartidos en vertical. */
    private fun volunteers(n: Int) {
        for (i in 0 until n) {
            // With n = 3, the offsets are -1, 0 and 1, giving y at rowY-4, rowY and rowY+4. x
            // alternates between width-5 and width-7.
            val y = rowY + (i - (n - 1) / 2f) * 4f
            world.addEnemy("bicho", world.width - 5f - i % 2 * 2f, y)
        }
    }

    /** Centro de la nube de gas. */
    private fun cloudCenter() = 23f to rowY

    private fun gasCloud() {
        fillCloud()
        // seis enemigos congelados e inmunes al gas rodean el centro
        val (cx, cy) = cloudCenter()
        repeat(6) { i ->
            val a = i * 1.047f
            frozenEnemy(cx + cos(a) * 1.6f, cy + sin(a) * 1.6f, gasImmune = true)
        }
        litAt = -1
    }

    /** Rellena de gas un círculo de radio CLOUD_RADIUS alrededor del centro. */
    private fun fillCloud() {
        val (cx, cy) = cloudCenter()
        val gas = content.index("gas")
        // The loop scans the bounding square and tests each cell's centre (+0.5). With cx = 23 and
        // radius 3, x runs from 20 to 26.
        for (y in (cy - CLOUD_RADIUS).toInt()..(cy + CLOUD_RADIUS).toInt())
            for (x in (cx - CLOUD_RADIUS).toInt()..(cx + CLOUD_RADIUS).toInt()) {
                val ex = x + 0.5f - cx
                val ey = y + 0.5f - cy
                if (ex * ex + ey * ey <= CLOUD_RADIUS * CLOUD_RADIUS) world.chemistry.addElement(x, y, gas)
            }
    }

    /** Enemigo "bicho" congelado de forma prácticamente indefinida. */
    private fun frozenEnemy(x: Float, y: Float, gasImmune: Boolean) {
        val base = content.enemies.getValue("bicho")
        // The gas-immune variant is a copy of the base definition with "gas" added to its immune
        // set.
        val def = if (gasImmune) base.copy(immune = base.immune + "gas") else base
        // Ids start at 10000 plus the current enemy count. A frozen value of 1,000,000 keeps the
        // enemy still for the whole stage.
        world.enemies.add(Enemy(10_000 + world.enemies.size, def, x, y).apply { frozen = 1_000_000f })
    }

    private fun hasMix(a: String, b: String): Boolean {
        val ea = content.indexOrNull(a) ?: return false
        val eb = content.indexOrNull(b) ?: return false
        for (y in 0 until world.height) for (x in 0 until world.width)
            // The whole grid is scanned on every call, stopping at the first cell that holds both
            // elements.
            if (world.chemistry.has(x, y, ea) && world.chemistry.has(x, y, eb)) return true
        return false
    }

    private fun cleanUp() {
        world.enemies.clear()
        world.barrels.clear()
        world.crystals.clear()
        world.flasks.clear()
        world.projectiles.clear()
        world.enemyProjectiles.clear()
        world.altars.clear()
        world.groundWeapons.clear()
        // Every element index is removed from every cell, which empties the chemistry grid.
        for (y in 0 until world.height) for (x in 0 until world.width)
            for (i in content.elements.indices) world.chemistry.removeElement(x, y, i)
    }

    /**
     * These keep positions 1.5 units away from each map edge.
     */
    private fun insideX(x: Float) = x.coerceIn(1.5f, world.width - 1.5f)
    private fun insideY(y: Float) = y.coerceIn(1.5f, world.height - 1.5f)
    /**
     * The stage row is placed at 30% of the world height.
     */
    private val rowY get() = world.height * 0.30f
    private val player get() = world.players.getValue(playerId)

    companion object {
        const val WIDTH = 40
        const val HEIGHT = 23
        const val START_X = 10f
        const val TRAVEL = 10f
        const val VOLUNTEERS = 3
        const val COMBO_TARGET = 3
        const val CLOUD_RADIUS = 3f
        const val CELEBRATE_TICKS = 90L
        /** Vida por segundo que recupera el jugador. */
        const val REGENERATION = 20f
        /** Cuánto espera un gas encendido antes de que la demostración se repita. */
        const val CLOUD_REBUILD_TICKS = 360L
    }
}
