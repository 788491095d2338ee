package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** Fase que rige a partir del umbral [from]: multiplicadores de vida, daño, velocidad, cantidad
 * y ritmo de los enemigos (1 por defecto). [enemies] es un mapa id de enemigo → multiplicador,
 * vacío por defecto. JSON con alias en ESPAÑOL. */
@Serializable
data class PhaseDef(
    @JsonNames("desde") val from: Float,
    @JsonNames("vida") val health: Float = 1f,
    @JsonNames("dano") val damage: Float = 1f,
    @JsonNames("velocidad") val speed: Float = 1f,
    @JsonNames("cantidad") val quantity: Float = 1f,
    @JsonNames("ritmo") val pace: Float = 1f,
    @JsonNames("enemigos") val enemies: Map<String, Float> = emptyMap(),
)
