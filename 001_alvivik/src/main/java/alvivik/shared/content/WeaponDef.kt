/*
 * Holds a weapon definition decoded with kotlinx.serialization; every field except id also accepts
 * the alternate JSON key named in its @JsonNames.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Absent modifiers, element or elements keys decode to an empty list or null instead of failing.
 */
@Serializable
data class WeaponDef(
    val id: String,
    @JsonNames("nombre") val name: String,
    @JsonNames("disparador") val trigger: String,
    @JsonNames("proyectil") val projectile: String,
    @JsonNames("modificadores") val modifiers: List<String> = emptyList(),
    @JsonNames("elemento") val element: String? = null,
    @JsonNames("elementos") val elements: List<String> = emptyList()
)
