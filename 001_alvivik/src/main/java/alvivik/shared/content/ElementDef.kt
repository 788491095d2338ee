/*
 * Holds one element's settings as a record that kotlinx.serialization can encode and decode.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only id and color are required in the input; JsonNames also lets JSON decoding accept the listed
 * alternative keys.
 */
@Serializable
data class ElementDef(
    val id: String,
    val color: String,
    @JsonNames("duracion") val duration: Int = -1,
    @JsonNames("dano") val damage: Float = 0f,
    @JsonNames("capa") val layer: Int = 0,
    @JsonNames("oculto") val hidden: Boolean = false,
)
