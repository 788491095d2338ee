package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Definición de un frasco: elemento y stats propios
 * (radio, cargas, recarga, ganancia por muerte, velocidad y color).
 */
@Serializable
data class FlaskDef(
    val id: String,
    @JsonNames("nombre") val name: String,
    @JsonNames("elemento") val element: String,
    @JsonNames("radio") val radius: Float = 1.5f,
    @JsonNames("cargas") val charges: Int = 3,
    @JsonNames("recarga") val recharge: Float = 6f,
    @JsonNames("porMuerte") val fromKill: Float = 0.25f,
    @JsonNames("velocidad") val speed: Float = 16f,
    val color: String = "ffffffff",
)
