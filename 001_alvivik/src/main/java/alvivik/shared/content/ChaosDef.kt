package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class ChaosDef(
    /**
     * Ventana de combo: tiempo que una acción espera la siguiente para extender la racha.
     */
    @JsonNames("ventana") val window: Float = 2.5f,
    /** Daño para perder la racha. */
    @JsonNames("danoParaPerder") val damageToLose: Float = 5.0f,
    /** Factor pasivo del caos. */
    @JsonNames("factorPasivo") val passiveFactor: Float = 0.0f,
    /** Duración del rastro de combo. */
    @JsonNames("huella") val trail: Float = 5.0f,
    /** Puntos por unidad de caos. */
    @JsonNames("puntosPorCaos") val pointsPerChaos: Float = 10.0f,
    /** Desgaste de los puntos. */
    @JsonNames("desgaste") val decay: Float = 0.0f,
    /** Tramos del combo por umbrales de caos. */
    @JsonNames("tramos") val tiers: List<ComboTierDef> = listOf(ComboTierDef()),
)
