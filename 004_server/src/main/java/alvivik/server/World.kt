package alvivik.server

import alvivik.shared.chaos.Combo
import alvivik.shared.chemistry.ChemistryEvent
import alvivik.shared.chemistry.ChemistryGrid
import alvivik.shared.combat.Weapon
import alvivik.shared.combat.WeaponGenerator
import alvivik.shared.content.Content
import alvivik.shared.content.IntSpan
import alvivik.shared.content.PhaseDef
import alvivik.shared.util.Rng

/** Mundo de una partida: el estado que toca la simulación. */
class World(val content: Content, seed: Long, val width: Int = content.room.width, val height: Int = content.room.height) {

    val rng = Rng(seed)
    /**
     * The trail value is scaled and truncated, so 0.35 becomes 3.
     */
    val chemistry = ChemistryGrid(width, height, content, rng, (content.chaos.trail * 10).toInt())
    val chaos = Combo(content.chaos)

    val players = LinkedHashMap<Int, Player>()
    val enemies = ArrayList<Enemy>()
    val barrels = ArrayList<Barrel>()
    val projectiles = ArrayList<Projectile>()
    val flasks = ArrayList<Flask>()
    val crystals = ArrayList<Crystal>()
    val enemyProjectiles = ArrayList<EnemyProjectile>()
    val groundWeapons = ArrayList<GroundWeapon>()
    val altars = ArrayList<Altar>()
    val chemistryEvents = ArrayList<ChemistryEvent>()
    val compendium = LinkedHashSet<String>()
    var time = 0f
    private var nextId = 0

    /** La última fase cuyo inicio ≤ time. */
    val phase: PhaseDef
        get() = content.difficulty.phases.last { time >= it.from }

    fun weapon(id: String) = Weapon.from(content.weapons.getValue(id), content)

    /** Nivel más alto de la party, o 1 si no hay jugadores. */
    val maxLevel: Int
        get() = players.values.maxOfOrNull { it.level } ?: 1

    /** Multiplicador según el nivel más alto de la party. */
    fun perLevel(factor: Float) = 1f + factor * (maxLevel - 1)

    fun addEnemy(id: String, x: Float, y: Float): Enemy {
        val phase = phase
        val e = Enemy(nextId++, content.enemies.getValue(id), x, y,
            phase.health * perLevel(content.difficulty.healthPerLevel), phase.damage)
        enemies.add(e)
        return e
    }

    fun addBarrel(id: String, x: Float, y: Float) = Barrel(nextId++, content.barrels.getValue(id), x, y).also { barrels.add(it) }

    /**
     * A repeated id returns the existing player untouched.
     */
    fun addPlayer(id: Int) = players.getOrPut(id) {
        Player(id, width / 2f, height / 2f).also { p ->
            p.weapons[0] = weapon("pistola")
            p.weapons[1] = weapon("mechero")
            // todos los frascos al inicio, con sus cargas completas.
            p.charges = FloatArray(content.flaskTypes.size) { content.flaskTypes[it].charges.toFloat() }
            p.flasks.addAll(content.flaskTypes.indices)
        }
    }

    /** Genera una sala desde cero: stains, vitrinas, armas en terreno, interactuables, enemigos. */
    fun generateRoom() {
        val room = content.room
        val cx = width / 2f
        val cy = height / 2f

        // posiciones reservadas, para que nada nazca en el otro encima.
        val taken = ArrayList<Pair<Float, Float>>()

        // stains: puñados de un elemento, o un rastro si streak.
        for (def in room.stains) {
            repeat(range(def.quantity)) {
                // With reserve false the stain reserves nothing, so later spawns may land on stains.
                val (sx, sy) = freePosition(taken, 3f, reserve = false)
                if (def.streak) streak(sx, sy, def.element)
                else stain(sx, sy, between(def.minRadius, def.maxRadius), def.element)
            }
        }
        // deja el centro sobrio para que el jugador aparezca sin pisar un stain.
        for (y in (cy - 2).toInt()..(cy + 2).toInt()) for (x in (cx - 2).toInt()..(cx + 2).toInt())
            for (i in content.elements.indices) chemistry.removeElement(x, y, i)

        // vitrinas.
        repeat(room.altars) { altars.add(freePosition(taken, 6f).let { (ax, ay) -> Altar(ax, ay) }) }

        // armas en terreno: las pares, junto a un altar; las demás, sueltas.
        // cada clase del repertorio aparece a lo sumo una vez por sala.
        val usedClasses = mutableSetOf<String>("pistola", "mechero")
        val spare = content.weapons.keys.count { it !in usedClasses }
        // Capped by the unused classes, so the sala never asks for more distinct classes than
        // exist.
        repeat(range(room.weapons).coerceAtMost(spare)) { i ->
            val w = WeaponGenerator.generate(content, rng, 0, usedClasses)
            // Only a weapon with an empty rarity whose name matches a class is recorded as used.
            val classId = content.weapons.values.firstOrNull { it.name == w.name && w.rarity.isEmpty() }?.id
            if (classId != null) usedClasses.add(classId)
            // Weapons pair up per altar (i 0 and 1 go to altar 0, i 2 and 3 to altar 1) and wrap
            // around. The coerce avoids modulo by zero when there are no altars, and then
            // getOrNull yields null.
            val altar = altars.getOrNull((i / 2) % altars.size.coerceAtLeast(1))
            val (wx, wy) = if (altar != null && i % 2 == 0) near(altar.x, altar.y, taken)
            else freePosition(taken, 3f)
            groundWeapons.add(GroundWeapon(w, wx, wy))
        }

        // interactuables.
        repeat(range(room.interactables)) {
            val (bx, by) = freePosition(taken, 3.5f)
            addBarrel(randomInteractable(), bx, by)
        }

        // enemigos iniciales, lejos del centro.
        repeat(room.initialEnemies) {
            val (ex, ey) = freePosition(taken, 10f)
            addEnemy(randomEnemy(), ex, ey)
        }

        // si hay cartas de frasco, los frascos se eligen por carta: se vacían y se ofrecen las cartas.
        val flaskCards = content.cards.filter { it.flask.isNotEmpty() }
        // Only players already present lose their flasks. Players added later keep full charges.
        if (flaskCards.isNotEmpty()) for (p in players.values) {
            p.flasks.clear(); p.charges.fill(0f)
            p.offeredCards = flaskCards
        }
    }

    fun randomEnemy() = randomByWeight(phase.enemies)

    /** Un interactuable al azar, según su `weight`. */
    fun randomInteractable() = randomByWeight(
        content.barrels.values.filter { it.weight > 0f }.associate { it.id to it.weight }
    )

    /**
     * r falls in [0, sum). With weights a=1 and b=3 and r=2.5, a leaves 1.5 and b drops it to
     * -1.5, so b wins. An empty map throws at last().
     */
    private fun randomByWeight(ws: Map<String, Float>): String {
        var r = rng.nextFloat() * ws.values.sum()
        for ((id, w) in ws) { r -= w; if (r <= 0) return id }
        // Only reached when float rounding leaves r just above zero.
        return ws.keys.last()
    }

    /**
     * Picks uniformly in min..max inclusive. For min 2, max 4 the float spans [0, 3) and truncates
     * to 0..2, giving 2..4. The clamp covers a float that rounds up to the full width.
     */
    fun range(r: IntSpan) = r.min + (rng.nextFloat() * (r.max - r.min + 1)).toInt().coerceAtMost(r.max - r.min)
    private fun between(a: Float, b: Float) = a + rng.nextFloat() * (b - a)

    /** Una posición libre, lejos del centro y de lo ya reservado. */
    fun freePosition(occupied: MutableList<Pair<Float, Float>>, awayFromCenter: Float, reserve: Boolean = true): Pair<Float, Float> {
        var pos = 0f to 0f
        for (i in 0 until 60) {
            val x = between(1.5f, width - 1.5f)
            val y = between(1.5f, height - 2.5f)
            pos = x to y
            val d = kotlin.math.sqrt((x - width / 2f) * (x - width / 2f) + (y - height / 2f) * (y - height / 2f))
            // Compares squared distances to skip the sqrt, so a candidate within about 1.6 of any
            // reserved spot is rejected.
            if (d >= awayFromCenter && occupied.none { (tx, ty) -> (tx - x) * (tx - x) + (ty - y) * (ty - y) < 1.6f * 1.6f }) {
                if (reserve) occupied.add(pos)
                return pos
            }
        }
        // After 60 failed tries the last candidate is used anyway, even if it is too close to the
        // centre or to something else.
        if (reserve) occupied.add(pos)
        return pos
    }

    /** Una posición cerca de (x, y), despejada. */
    private fun near(x: Float, y: Float, taken: MutableList<Pair<Float, Float>>): Pair<Float, Float> {
        for (i in 0 until 30) {
            val a = between(0f, 6.283f)
            val d = between(1.4f, 3f)
            val p = (x + kotlin.math.cos(a) * d).coerceIn(1f, width - 1f) to (y + kotlin.math.sin(a) * d).coerceIn(1f, height - 2f)
            // The squared threshold is 1.2 squared.
            if (taken.none { (tx, ty) -> (tx - p.first) * (tx - p.first) + (ty - p.second) * (ty - p.second) < 1.44f }) {
                taken.add(p); return p
            }
        }
        return freePosition(taken, 3f)
    }

    /** Un puñado de la sustancia: tres manchitas solapadas alrededor de un punto. */
    private fun stain(x: Float, y: Float, radius: Float, element: String) {
        repeat(3) {
            val px = x + between(-radius, radius) * 0.5f
            val py = y + between(-radius, radius) * 0.5f
            val r = radius * between(0.6f, 1f)
            for (yy in (py - r).toInt()..(py + r).toInt()) for (xx in (px - r).toInt()..(px + r).toInt()) {
                val dx = xx + 0.5f - px; val dy = yy + 0.5f - py
                if (dx * dx + dy * dy <= r * r) chemistry.addElement(xx, yy, element)
            }
        }
    }

    /** Un rastro serpenteante del elemento, de 10 a 22 pasos. */
    private fun streak(x: Float, y: Float, element: String) {
        var px = x; var py = y
        var a = between(0f, 6.283f)
        val steps = between(10f, 22f).toInt()
        repeat(steps) {
            chemistry.addElement(px.toInt(), py.toInt(), element)
            a += between(-0.5f, 0.5f)
            // Clamping keeps toInt within grid indices.
            px = (px + kotlin.math.cos(a) * 0.7f).coerceIn(0f, width - 1f)
            py = (py + kotlin.math.sin(a) * 0.7f).coerceIn(0f, height - 1f)
        }
    }
}
