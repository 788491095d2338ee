package alvivik.shared.ranking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Opinión del jugador, con el contexto de la partida en la que la escribió.
@Serializable
data class Feedback(
    val version: String,
    @SerialName("texto") val text: String,
    @SerialName("segundos") val seconds: Int = 0,
    @SerialName("nivel") val level: Int = 0,
    @SerialName("mejorCombo") val bestCombo: Int = 1,
    @SerialName("arma") val weapon: String = "",
    @SerialName("semilla") val seed: Long = 0,
    val tutorial: Boolean = false,
)
