/*
 * Holds one weapon rarity entry read from JSON by kotlinx.serialization, with Spanish keys
 * accepted as alternates and defaults for every field except id and weight.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The JsonNames keys are accepted only when decoding; encoding still writes the English property
 * names.
 */
@Serializable
data class WeaponRarityDef(
    val id: String,
    @JsonNames("peso")
    val weight: Float,
    @JsonNames("modificadores")
    val modifiers: List<Int> = listOf(0, 0),
    @JsonNames("elementos")
    val elements: List<Int> = listOf(0, 0),
    @JsonNames("afijos")
    val affixes: List<Int> = listOf(0, 0),
    @JsonNames("potenciaMin")
    val minPower: Float = 0f,
    @JsonNames("potenciaMax")
    val maxPower: Float = 100f
)
