/*
 * Holds one tier's settings as an immutable serializable record; when it is decoded from JSON,
 * each field accepts either its own name or the alternate key listed above it.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Absent keys keep their defaults, so an empty JSON object decodes to multiplier 1, maxEnemies 14
 * and waveInterval 1.6.
 */
@Serializable
data class ComboTierDef(
    @JsonNames("multiplicador")
    val multiplier: Int = 1,
    @JsonNames("desde")
    val from: Float = 0f,
    @JsonNames("dano")
    val damage: Float = 1f,
    @JsonNames("velocidadEnemigos")
    val enemySpeed: Float = 1f,
    @JsonNames("maxEnemigos")
    val maxEnemies: Int = 14,
    @JsonNames("intervaloOleada")
    val waveInterval: Float = 1.6f,
    @JsonNames("grupo")
    val group: Int = 1,
    @JsonNames("frenesi")
    val frenzy: Boolean = false,
    @JsonNames("velocidadJugador")
    val playerSpeed: Float = 1f,
)
