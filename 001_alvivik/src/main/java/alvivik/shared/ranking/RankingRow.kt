package alvivik.shared.ranking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fila del ranking. Los campos se serializan con los nombres JSON
 * indicados en cada `@SerialName`.
 */
@Serializable
data class RankingRow(
    @SerialName("posicion") val position: Int,
    @SerialName("nombre")   val name: String,
    @SerialName("puntuacion") val score: Long,
    @SerialName("nivel")    val level: Int,
    @SerialName("mejorCombo") val bestCombo: Int,
    @SerialName("duracion") val duration: Int,
    @SerialName("fecha")    val date: Long,
)
