/*
 * Serializable level settings where every field has a default, so a missing JSON key falls back to
 * it, and JsonNames also accepts the Spanish key names.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The default rarity weights add up to 100 (55 + 30 + 12 + 3), though nothing here requires that
 * total.
 */
@Serializable
data class LevelsDef(
    val base: Float = 12f,
    @JsonNames("crecimiento") val growth: Float = 1.3f,
    @JsonNames("cartasOfrecidas") val offeredCount: Int = 3,
    @JsonNames("bonoCombo") val comboBonus: Float = 0.15f,
    @JsonNames("pesoRareza") val rarityWeight: Map<String, Float> =
        mapOf("comun" to 55f, "rara" to 30f, "epica" to 12f, "legendaria" to 3f),
    @JsonNames("iman") val magnet: Float = 3.0f,
)
