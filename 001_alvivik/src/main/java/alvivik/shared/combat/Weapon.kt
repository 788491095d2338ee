package alvivik.shared.combat

import alvivik.shared.content.Content
import alvivik.shared.content.PartDef
import alvivik.shared.content.WeaponDef

/** A fully-resolved weapon: the base def plus every part it references, ready to fire. */
data class Weapon(
    val name: String,
    val trigger: PartDef,
    val projectile: PartDef,
    val modifiers: List<PartDef>,
    val elements: List<PartDef>,
    /** Rareza de esta copia (`""` por defecto). */
    val rarity: String = "",
    /** Afijos de esta copia del arma. */
    val affixes: List<Affix> = emptyList(),
) {
    /**
     * The order is trigger, projectile, elements, then modifiers, and the list is rebuilt on every
     * access.
     */
    val parts: List<PartDef>
        get() = listOf(trigger, projectile) + elements + modifiers

    // Las propiedades "del proyectil" (rebotes, perforación, explosión, área) combinan
    // las del proyectil con las de los modificadores del arma.
    private val projectileAndMods: List<PartDef> get() = listOf(projectile) + modifiers

    /** Rebotes: proyectil + modificadores. */
    val bounces: Int get() = projectileAndMods.sumOf { it.bounces }

    /** Perforaciones: proyectil + modificadores. */
    val pierce: Int get() = projectileAndMods.sumOf { it.pierce }

    /** Explosión al impacto (proyectil + modificadores). */
    val explodes: Float get() = projectileAndMods.sumOf { it.explodes.toDouble() }.toFloat()

    /** Radio de explosión: el mayor entre proyectil y modificadores. */
    val splash: Float get() = projectileAndMods.maxOf { it.splash }

    /** Giro de curvatura hacia el objetivo (modificadores; 0 = sin seguimiento). */
    val homing: Float get() = modifiers.sumOf { it.homing.toDouble() }.toFloat()

    /** Nº de orbes en los que se divide (0 = no se divide). El máximo entre
        modificadores, no la suma. */
    val splitsInto: Int get() = modifiers.maxOfOrNull { it.splitsInto } ?: 0

    /** ¿El proyectil regresa al punto de disparo? */
    val returns: Boolean get() = modifiers.any { it.returns }

    /** ¿Gira en órbita en vez de volar adelante? */
    val orbits: Boolean get() = modifiers.any { it.orbits }

    // ---- Afijos ----
    /** Proporción acumulada de un stat de afijo (0 si no hay; 0,08 = +8%). */
    private fun affix(stat: String): Float =
        affixes.filter { it.def.stat == stat }.sumOf { it.amount.toDouble() }.toFloat()

    // Cada modificador escala el valor base multiplicándolo (1 = sin cambio); los afijos
    // añaden su proporción encima.
    /** Daño de base + modificadores + afijos. */
    val damage: Float get() = projectile.damage * modifiers.fold(1f) { a, m -> a * m.damageMult } *
        (1f + affix("dano"))
    /**
     * As with damage, a "velocidad" affix of 0.08 multiplies the modified speed by 1.08.
     */
    val speed: Float get() = projectile.speed * modifiers.fold(1f) { a, m -> a * m.speedMult } *
        (1f + affix("velocidad"))
    val fireRate: Float get() = trigger.fireRate * modifiers.fold(1f) { a, m -> a * m.fireRateMult } *
        (1f + affix("cadencia"))
    /**
     * Size scales through each modifier's scale factor rather than through a Mult field.
     */
    val radius: Float get() = projectile.radius * modifiers.fold(1f) { a, m -> a * m.scale } *
        (1f + affix("tamano"))
    /** Cantidad de proyectiles por disparo (base del gatillo + afijo "proyectiles"). */
    val projectilesPerShot: Int get() = trigger.projectilesPerShot + affix("proyectiles").toInt()
    /** Dispersión (menor = más preciso): base del gatillo, reducida por el afijo "precision". */
    val spread: Float get() = trigger.spread * (1f - affix("precision")).coerceAtLeast(0f)
    /** Alcance: alarga la vida del proyectil. */
    val health: Float get() = projectile.health * (1f + affix("alcance"))

    /**
     * Indicador simple de poder: daño × cadencia × proyectiles por disparo, con
     * bonificaciones por las cualidades del arma.
     */
    val power: Float get() {
        // Every stat here is a getter that recomputes on each read, and zero projectiles per shot
        // makes the power zero.
        var p = damage * fireRate * projectilesPerShot
        // The quality bonuses add up before one multiplication, so pierce 1 and bounces 2 give 1 +
        // 0.5 + 0.6 = 2.1, and each element adds 0.20 on its own.
        p *= 1f + 0.5f * pierce + 0.3f * bounces + 0.6f * explodes +
            0.15f * splitsInto + 0.20f * elements.size
        // Homing and returning multiply on top of the summed bonus, so a weapon with both gets
        // ×1.2 × 1.3 = ×1.56.
        if (homing > 0f) p *= 1.2f   // autoapunta
        if (returns) p *= 1.3f       // vuelve
        return p
    }

    /**
     * getValue throws if any referenced part id is missing from the content, so resolution fails
     * at once rather than yielding a partial weapon.
     */
    companion object {
        /** Resolve a weapon definition against a content set. */
        fun from(def: WeaponDef, c: Content): Weapon = Weapon(
            name = def.name,
            trigger = c.parts.getValue(def.trigger),
            projectile = c.parts.getValue(def.projectile),
            modifiers = def.modifiers.map { c.parts.getValue(it) },
            elements = (listOfNotNull(def.element) + def.elements).distinct().map { c.parts.getValue(it) },
        )
    }
}
