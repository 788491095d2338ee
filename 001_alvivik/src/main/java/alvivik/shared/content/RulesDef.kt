/*
 * Holds gameplay tuning values decoded from JSON; any absent key keeps its default, so a partial
 * rules file overrides only what it names.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * With default Json settings, velocidadJugador: 12 sets playerSpeed to 12 just as playerSpeed: 12
 * would.
 */
@Serializable
data class RulesDef(
    @JsonNames("velocidadJugador") val playerSpeed: Float = 9f,
    @JsonNames("duracionRodar") val dodgeDuration: Float = 0.26f,
    @JsonNames("invulnerableRodar") val dodgeInvulnerability: Float = 0.26f,
    @JsonNames("enfriamientoRodar") val dodgeRecharge: Float = 0.15f,
    @JsonNames("rodarPorMuerteFrenesi") val dodgePerFrenzyKill: Float = 0f,
    @JsonNames("enfriamientoPatada") val kickCooldown: Float = 0.35f,
    @JsonNames("inflamables") val flammables: List<String> = listOf("gas", "aceite"),
    @JsonNames("elementoExplosion") val explosionElement: String = "fuego",
)
