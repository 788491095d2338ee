package alvivik.shared.ranking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta del backend al enviar una puntuación. [position] es el puesto que ocupa en el
 * marcador.
 */
@Serializable
data class SubmissionResponse(
    @SerialName("posicion") val position: Int,
)
