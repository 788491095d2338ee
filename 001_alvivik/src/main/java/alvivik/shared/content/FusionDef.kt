/*
 * Serializable record holding an id, a name and a list of part strings.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The JsonNames aliases apply only when decoding; encoding still writes name and parts.
 */
@Serializable
data class FusionDef(
    val id: String,
    @JsonNames("nombre") val name: String,
    @JsonNames("piezas") val parts: List<String>
)
