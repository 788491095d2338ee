/*
 * Builds a Weapon either by picking one of the predefined weapons or by assembling random parts.
 * generate decides between the two paths. For assembly it picks a rarity weighted by phase luck,
 * then calls roll up to ATTEMPTS times and keeps the first result whose power, relative to
 * reference, falls inside that rarity's range. roll picks the parts, rejects forbidden
 * combinations, draws affixes and names the weapon through name. All randomness comes from the
 * passed Rng.
 */
package alvivik.shared.combat

import alvivik.shared.content.Content
import alvivik.shared.content.PartDef
import alvivik.shared.content.PartType
import alvivik.shared.content.WeaponRarityDef
import alvivik.shared.util.Rng
import kotlin.math.roundToInt

/**
 * Genera armas combinando partes "compatibles"
 * Con probabilidad será armas nombradas o armas procedurales se combinan mecánicamente
 */
object WeaponGenerator {
    private const val ATTEMPTS = 40

    fun generate(c: Content, rng: Rng, phase: Int = 0, exclude: Set<String> = emptySet()): Weapon {
        val g = c.generation
        val uniques = c.weapons.values.filter { it.id !in exclude }
        val makeUnique = g.rarities.isNotEmpty() && uniques.isNotEmpty() && rng.nextFloat() < g.unique
        // With no rarities assembly is impossible, so a predefined weapon is returned. When
        // exclude removes every weapon, the pool falls back to all of them.
        if (makeUnique || g.rarities.isEmpty()) {
            val pool = uniques.ifEmpty { c.weapons.values.toList() }
            return Weapon.from(pool[index(rng, pool.size)], c)
        }
        // Luck scales every weight except the first. For example, luckPerPhase 0.1 at phase 3
        // gives 1.3, so weights [60, 30, 10] become [60, 39, 13].
        val rarity = chooseRarity(g.rarities, rng, 1f + g.luckPerPhase * phase)
        repeat(ATTEMPTS) {
            val a = roll(c, rng, rarity) ?: return@repeat
            // Power is normalized so that 1.0 equals the reference weapon. The range check below
            // is inclusive at both ends.
            val power = a.power / reference(c)
            if (power in rarity.minPower..rarity.maxPower) return a
        }
        // si ningún intento cae en el rango de potencia de la rareza, se devuelve la primera arma definida
        return Weapon.from((if (uniques.isEmpty()) c.weapons.values.toList() else uniques).first(), c)
    }

    /**
     * Potencia de referencia: la de la pistola, o la de la primera arma si no existe
     */
    fun reference(c: Content): Float = Weapon.from(c.weapons["pistola"] ?: c.weapons.values.first(), c).power

    /**
     * Returns null when a trigger or projectile is missing or the combination is forbidden, and
     * generate counts that as a failed attempt.
     */
    private fun roll(c: Content, rng: Rng, r: WeaponRarityDef): Weapon? {
        val parts = c.parts.values.groupBy { it.type }
        val trigger = choose(parts[PartType.TRIGGER].orEmpty(), rng) ?: return null
        val projectile = choose(parts[PartType.PROJECTILE].orEmpty(), rng) ?: return null
        // The name starts empty and is set last, because name reads the first affix.
        val a = Weapon("", trigger, projectile,
            several(parts[PartType.MODIFIER].orEmpty(), between(rng, r.modifiers).coerceAtMost(3), rng),
            several(parts[PartType.ELEMENT].orEmpty(), between(rng, r.elements).coerceAtMost(2), rng),
            r.id, emptyList())
        val ids = (listOf(trigger, projectile) + a.modifiers + a.elements).map { it.id }.toSet()
        // Each forbidden entry is a set of ids, and the weapon is rejected if it contains all of
        // them.
        if (c.generation.forbidden.any { f -> ids.containsAll(f) }) return null
        val pool = c.generation.affixes.toMutableList()
        val base = a.copy(affixes = buildList {
            repeat(between(rng, r.affixes).coerceAtMost(3)) {
                if (pool.isEmpty()) return@repeat
                val d = pool[weightedIndex(rng, pool.map { it.weight })]
                // Dropping every definition with the same stat keeps at most one affix per stat.
                pool.removeAll { x -> x.stat == d.stat }
                val v = d.min + (d.max - d.min) * rng.nextFloat()
                // "proyectiles" is rounded to a whole number, and other stats to two decimals,
                // e.g. 0.12345 becomes 0.12.
                add(Affix(d, if (d.stat == "proyectiles") v.roundToInt().toFloat() else (v * 100f).roundToInt() / 100f))
            }
        })
        return base.copy(name = name(base, c.generation.nameMax))
    }

    fun name(a: Weapon, max: Int): String {
        val chunks = buildList {
            // A trigger name ending in "a" takes the affix's name, and any other takes its
            // masculine form.
            add(listOfNotNull(a.trigger.name, a.affixes.firstOrNull()?.def?.let { if (a.trigger.name.endsWith("a")) it.name else it.masculine })
                .joinToString(" ") + " de " + a.projectile.name)
            addAll(a.elements.map { it.name })
            addAll(a.modifiers.map { it.name })
        }
        // se añaden piezas en orden hasta la primera que no quepa en max
        val s = buildString {
            for (it in chunks) {
                // The +1 counts the joining space. Pieces are added until the first one that does
                // not fit, and later shorter ones are skipped.
                if (length + (if (isEmpty()) 0 else 1) + it.length > max) break
                append(if (isEmpty()) it else " $it")
            }
        }
        // If even the first piece is too long, the trigger name is cut to max.
        return s.ifEmpty { a.trigger.name.take(max) }
    }

    private fun chooseRarity(rs: List<WeaponRarityDef>, rng: Rng, luck: Float): WeaponRarityDef =
        rs[weightedIndex(rng, rs.mapIndexed { i, r -> if (i == 0) r.weight else r.weight * luck })]

    private fun choose(xs: List<PartDef>, rng: Rng): PartDef? = if (xs.isEmpty()) null else xs[index(rng, xs.size)]
    private fun several(xs: List<PartDef>, n: Int, rng: Rng): List<PartDef> {
        val free = xs.toMutableList()
        // Draws without replacement, so n is capped at the number of parts.
        return buildList { repeat(n.coerceAtMost(free.size)) { add(free.removeAt(index(rng, free.size))) } }
    }
    /**
     * mm holds an inclusive [min, max] pair, e.g. [1, 3] yields 1, 2 or 3.
     */
    private fun between(rng: Rng, mm: List<Int>): Int = mm[0] + index(rng, mm[1] - mm[0] + 1)
    private fun index(rng: Rng, n: Int): Int = (rng.nextFloat() * n).toInt().coerceIn(0, n - 1)
    private fun weightedIndex(rng: Rng, weights: List<Float>): Int {
        var x = rng.nextFloat() * weights.sum()
        // Subtracts weights until x goes negative. For example, weights [2, 1] with x = 2.5 leave
        // 0.5 and then -0.5, giving index 1.
        weights.forEachIndexed { i, w -> x -= w; if (x < 0) return i }
        return weights.lastIndex
    }
}
