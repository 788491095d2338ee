package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Definición JSON-compatible de un afijo.
 * [masculine] es la forma masculina del nombre; si falta, se usa [name].
 */
@Serializable
data class AffixDef(
    val id: String,
    @JsonNames("nombre") val name: String,
    @JsonNames("masculino") val masculine: String = name,
    val stat: String,
    val min: Float,
    val max: Float,
    @JsonNames("peso") val weight: Float = 1f,
)
