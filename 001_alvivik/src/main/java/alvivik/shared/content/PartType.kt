/*
 * Defines the four kinds of part, each read and written under its SerialName string instead of the
 * constant's name.
 */
package alvivik.shared.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PartType {
    @SerialName("disparador")
    TRIGGER,
    @SerialName("proyectil")
    PROJECTILE,
    @SerialName("modificador")
    MODIFIER,
    @SerialName("elemento")
    ELEMENT,
}
