package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Proyectil de un enemigo. Los [JsonNames] aceptan también las claves en
 * español.
 */
@Serializable
data class EnemyShotDef(
    @JsonNames("cada") val every: Float = 2f,
    @JsonNames("alcance") val range: Float = 11f,
    @JsonNames("velocidad") val speed: Float = 9f,
    @JsonNames("dano") val damage: Float = 10f,
    @JsonNames("radio") val radius: Float = 0.22f,
    val color: String = "ffffffff",
    @JsonNames("elementos") val elements: List<String> = emptyList(),
    @JsonNames("salpica") val splash: Float = 1f,
)
