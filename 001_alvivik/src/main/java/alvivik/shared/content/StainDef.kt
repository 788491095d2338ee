package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** Charco por elemento. */
@Serializable
data class StainDef(
    @JsonNames("elemento") val element: String,
    @JsonNames("cantidad") val quantity: IntSpan,
    @JsonNames("radioMin") val minRadius: Float = 1.0f,
    @JsonNames("radioMax") val maxRadius: Float = 2.5f,
    @JsonNames("reguero") val streak: Boolean = false,
)
