/*
 * Holds generation settings decoded from JSON by kotlinx.serialization; any missing key falls back
 * to its default.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames lets each field also decode from its alternate key, such as "rarezas" for rarities;
 * encoding still writes the property name.
 */
@Serializable
data class GenerationDef(
    @JsonNames("unica") val unique: Float = 1.0f,
    @JsonNames("rarezas") val rarities: List<WeaponRarityDef> = emptyList(),
    @JsonNames("suertePorEtapa") val luckPerPhase: Float = 0.0f,
    @JsonNames("prohibidas") val forbidden: List<List<String>> = emptyList(),
    @JsonNames("afijos") val affixes: List<AffixDef> = emptyList(),
    @JsonNames("nombreMax") val nameMax: Int = 48,
)
