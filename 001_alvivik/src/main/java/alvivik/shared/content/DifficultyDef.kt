/*
 * Holds difficulty settings read by kotlinx.serialization: progression phases and per-level health
 * and quantity values, each also accepting an alternate JSON key name.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Omitted keys take these defaults: zero per-level values and a single phase mapping bicho to 1.0.
 */
@Serializable
data class DifficultyDef(
    /** Progression phases. */
    @JsonNames("etapas") val phases: List<PhaseDef> = listOf(PhaseDef(0.0f, enemies = mapOf("bicho" to 1.0f))),
    @JsonNames("vidaPorNivel") val healthPerLevel: Float = 0.0f,
    @JsonNames("cantidadPorNivel") val quantityPerLevel: Float = 0.0f,
)
