package alvivik.shared.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tipo de reacción: [CELL] (JSON "celda") o [NEIGHBOUR] (JSON "vecino"). */
@Serializable
enum class ReactionType {
    /**
     * JSON must say "celda" or "vecino"; the Kotlin constant names are rejected.
     */
    @SerialName("celda") CELL,
    @SerialName("vecino") NEIGHBOUR,
}
