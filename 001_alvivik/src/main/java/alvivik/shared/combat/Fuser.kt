package alvivik.shared.combat

import alvivik.shared.content.Content
import alvivik.shared.content.FusionDef
import alvivik.shared.content.PartDef

/**
 * Un Fusor toma DOS armas y produce una nueva, combinando datos:
 *
 * - Trigger: del primario.
 * - Projectile: del secundario.
 * - Modifiers: unión (hasta tres slots).
 * - Elements: unión (hasta dos slots elementales).
 * - Rarity: la mayor de las dos (según el orden de rarezas del contenido).
 * - Affixes: unión, uno por estadística (hasta tres).
 *
 * El nombre: si coincide con una receta (cierta combinación de Parts conocida),
 * da el nombre de esa receta. Si no, se genera a partir de las partes.
 */
object Fuser {

    const val MAX_MODIFIERS = 3
    const val MAX_ELEMENTS = 2
    const val MAX_AFFIXES = 3

    /** De dos rarezas, conserva la mayor (según el orden de rarezas del contenido). */
    fun bestRarity(a: String, b: String, c: Content): String =
        listOf(a, b).filter { r -> c.generation.rarities.any { it.id == r } }
            .maxByOrNull { r -> c.generation.rarities.indexOfFirst { it.id == r } } ?: ""

    /** Combina [primary] y [secondary] en un arma nueva. */
    fun fuse(primary: Weapon, secondary: Weapon, c: Content): Weapon {
        // Primary modifiers come first, so on a duplicate id or past three slots the primary's are
        // kept.
        val modifiers = (primary.modifiers + secondary.modifiers).distinctBy { it.id }.take(MAX_MODIFIERS)
        // Unlike modifiers, secondary elements come first: with three distinct elements, the
        // primary's second one is dropped.
        val elements = (secondary.elements + primary.elements).distinctBy { it.id }.take(MAX_ELEMENTS)
        val trigger = primary.trigger
        val projectile = secondary.projectile
        val rareness = bestRarity(primary.rarity, secondary.rarity, c)
        // One affix per stat: on a clash the primary's affix is kept and amounts are not added
        // together.
        val affixes = (primary.affixes + secondary.affixes).distinctBy { it.def.stat }.take(MAX_AFFIXES)

        // Name is filled in afterwards because recipe matching reads the assembled weapon's parts.
        val provisional = Weapon(
            name = "", trigger = trigger, projectile = projectile, modifiers = modifiers,
            elements = elements, rarity = rareness, affixes = affixes
        )
        // Nombre: la receta si coincide, o uno generado.
        val named = recipe(provisional, c)?.name ?: generatedName(provisional)
        return provisional.copy(name = named)
    }

    /** Receta conocida que se ajusta a esta combinación (la de más partes). */
    fun recipe(a: Weapon, c: Content): FusionDef? {
        val needed = a.parts.map { it.id }.toSet()
        // A recipe matches when all its parts are present; among equal sizes the first listed
        // wins.
        return c.fusions.filter { needed.containsAll(it.parts) }
            .maxByOrNull { it.parts.size }
    }

    /** Nombre generado: "Disparador de Arco de Granada Explosiva Amplio". */
    fun generatedName(a: Weapon): String {
        val sb = StringBuilder()
        sb.append(a.trigger.name).append(" de ").append(a.projectile.name)
        if (a.elements.isNotEmpty()) sb.append(" ").append(a.elements.joinToString(" y ") { it.name })
        for (m in a.modifiers) sb.append(" ").append(m.name)
        return sb.toString()
    }
}
