/*
 * Turns kills into player levels and card upgrades. Crystals dropped into world.crystals drift
 * toward the nearest living player and are picked up, which adds experience. Each level gained
 * opens a weighted random card offer or queues one in pendingChoices. choose() then applies the
 * picked card and drives the reshuffle, banish and extra-pick flows. All outcomes are reported
 * through the event callback.
 */
package alvivik.server

import alvivik.shared.content.CardDef
import alvivik.shared.content.Content
import alvivik.shared.content.LevelsDef
import kotlin.math.pow
import kotlin.math.sqrt

/** Experiencia, cristales, subida de nivel,
 *  ofrecer cartas en cada subida de nivel y aplicarlas. */
class Progression(private val world: World, private val event: (String, Float, Float, String?) -> Unit) {
    private val content = world.content
    private val def = content.levels
    /** Permite deshabilitar la ganancia de experiencia. */
    var experienceEnabled: Boolean = true

    /**
     * Each level costs base times growth raised to level minus one; e.g. with base 10 and growth
     * 1.5, level 3 needs 10 × 2.25 = 22.5.
     */
    fun required(level: Int): Float = def.base * def.growth.pow(level - 1)
    val choosing: Boolean get() = world.players.values.any { it.offeredCards.isNotEmpty() }

    fun dropCrystal(x: Float, y: Float, experience: Float) {
        // Sin ganancia de experiencia no se sueltan cristales.
        if (experience <= 0f) return
        if (!experienceEnabled) return
        // Scales by the chaos multiplier; e.g. comboBonus 0.1 and multiplier 3 gives 1.2 times the
        // experience.
        val amount = experience * (1f + def.comboBonus * (world.chaos.multiplier - 1))
        world.crystals.add(Crystal(x, y, amount))
    }

    fun moveCrystals(dt: Float) {
        val iterator = world.crystals.iterator()
        while (iterator.hasNext()) {
            val c = iterator.next()
            // Each crystal targets the closest living player; with nobody alive it stays in place.
            val target = world.players.values.filter { it.alive }.minByOrNull { it.distance2(c.x, c.y) } ?: continue
            var dx = target.x - c.x; var dy = target.y - c.y
            val d = sqrt(dx*dx+dy*dy)
            if (d < PICKUP_RADIUS) {
                iterator.remove(); gainExperience(target, c.amount); event("cristal", c.x, c.y, null); continue
            }
            val pull = def.magnet * (1f + target.upgrades.magnet)
            // Inside the magnet range the pull grows from 20 at the edge to 110 at contact; e.g.
            // at half the range the force is 65.
            if (d < pull) { val force = 20f + (1f - d/pull)*90f; c.vx += dx/d*force*dt; c.vy += dy/d*force*dt }
            // Velocity is damped by 10% each step, so a crystal coasts to a stop once it leaves
            // every magnet range.
            c.vx *= 0.90f; c.vy *= 0.90f; c.x += c.vx*dt; c.y += c.vy*dt
        }
    }

    fun gainExperience(j: Player, quantity: Float) {
        j.experience += quantity
        // Leftover experience carries over, so one large gain can raise several levels in a single
        // call.
        while (j.experience >= required(j.level)) {
            j.experience -= required(j.level); j.level++; event("nivel", j.x, j.y, j.level.toString())
            // Only one offer is open at a time; further levels wait in pendingChoices until next()
            // consumes them.
            if (j.offeredCards.isEmpty()) offer(j) else j.pendingChoices++
        }
    }

    fun offer(j: Player, except: Set<String> = emptySet()) {
        // Excludes banished and excepted cards, non-wildcards already at their maximum, and flasks
        // the player already owns.
        val candidates = content.cards.filter {
            if (it.id in j.banished || it.id in except) return@filter false
            if (!it.wildcard && (j.cards[it.id] ?: 0) >= it.maximum) return@filter false
            if (it.flask.isNotEmpty() && flaskIndex(it) in j.flasks) return@filter false
            true
        }.toMutableList()
        val chosen = mutableListOf<CardDef>()
        repeat(def.offeredCount) {
            if (candidates.isEmpty()) return@repeat
            val total = candidates.sumOf { weight(j, it).toDouble() }.toFloat()
            var r = world.rng.nextFloat() * total
            var selected: CardDef? = null
            // Weighted draw without replacement; if every weight is zero, r stays 0 and the first
            // candidate is taken.
            for (c in candidates) { r -= weight(j, c); if (r <= 0f) { selected = c; break } }
            // Falls back to the last candidate when float rounding leaves r slightly above zero.
            val value = selected ?: candidates.last(); candidates.remove(value); chosen.add(value)
        }
        j.offeredCards = chosen
        if (chosen.isNotEmpty()) event("cartas", j.x, j.y, chosen.joinToString(",") { it.id })
    }

    fun choose(j: Player, index: Int) {
        val card = j.offeredCards.getOrNull(index) ?: return
        if (j.banishing) {
            // The banished card is excluded from the new offer, and pendingChoices is left
            // untouched.
            j.banishing = false; j.banished.add(card.id); event("desterrada", j.x, j.y, card.name); offer(j, setOf(card.id)); return
        }
        apply(j, card); event("carta", j.x, j.y, card.id)
        if (card.reshuffle) {
            val old = j.offeredCards.map { it.id }.toSet()
            // Reshuffling redraws without the current cards and does not consume a pending choice.
            offer(j, old); return
        }
        if (card.banish) {
            val rest = j.offeredCards.filterNot { it === card }
            // The next choose() call banishes one of the remaining cards instead of applying it.
            if (rest.isNotEmpty()) { j.banishing = true; j.offeredCards = rest; return }
        } else if (card.chooseTwo) j.pendingChoices += 2
        next(j)
    }
    private fun next(p: Player) { if (p.pendingChoices > 0) { p.pendingChoices--; offer(p) } else p.offeredCards = emptyList() }

    fun apply(j: Player, c: CardDef) {
        // Only the card count depends on wildcard; upgrades.add runs for every card.
        if (!c.wildcard) j.cards[c.id] = (j.cards[c.id] ?: 0) + 1; j.upgrades.add(c)
        if (c.maxHealth > 0) { j.maxHealth += c.maxHealth; j.health += c.maxHealth }
        if (c.heal > 0) j.health += c.heal
        if (c.healAll) j.health = j.maxHealth
        j.health = j.health.coerceAtMost(j.maxHealth)
        if (c.extraCharges > 0) repeat(content.flaskTypes.size) { j.charges[it] += c.extraCharges }
        if (c.flask.isNotEmpty()) { val i = flaskIndex(c); if (i >= 0) { j.flasks.add(i); j.charges[i] = maxCharges(j, i) } }
        if (c.refillAll) { repeat(content.flaskTypes.size) { j.charges[it] = maxCharges(j, it) }; j.dodgeCharges = 1f + j.upgrades.extraDodges }
        if (c.shield > 0) { j.shield = j.upgrades.maxShield }
        world.chaos.extraWindow = j.upgrades.comboWindow
    }
    private fun flaskIndex(c: CardDef) = content.flaskTypes.indexOfFirst { it.id == c.flask }
    fun maxCharges(j: Player, i: Int) = (content.flaskTypes[i].charges + j.upgrades.extraCharges).toFloat()
    /**
     * The timer resets while the shield is full, so recharging restarts from zero after a hit.
     */
    fun rechargeShield(dt: Float) { for (p in world.players.values) { if (p.shield >= p.upgrades.maxShield) { p.shieldRecharge = 0f; continue }; p.shieldRecharge += dt; if (p.shieldRecharge >= p.upgrades.shieldEvery) { p.shieldRecharge = 0f; p.shield++; event("escudo_listo", p.x, p.y, null) } } }
    private fun weight(p: Player, c: CardDef): Float {
        val rarity = def.rarityWeight[c.rarity] ?: 0f
        // Flask cards are rare before level 3 (weight factor 0.5) and favoured afterwards (2.5).
        val level = if (c.flask.isEmpty()) 1f else if (p.level >= 3) 2.5f else 0.5f
        return rarity * level
    }
    private companion object { const val PICKUP_RADIUS = 0.6f }
}
