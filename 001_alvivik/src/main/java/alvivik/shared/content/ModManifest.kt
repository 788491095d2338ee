/*
 * Holds a mod's id, name, version and dependency list, which defaults to empty; decoding also
 * accepts the keys "nombre" and "dependencias".
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class ModManifest(
    val id: String,
    @JsonNames("nombre")
    val name: String,
    val version: String,
    @JsonNames("dependencias")
    val dependencies: List<String> = emptyList(),
)
