package alvivik.shared.ranking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Informe de caída: versión, sistema, Java y traza de la pila.
@Serializable
data class CrashReport(
    val version: String,
    @SerialName("sistema") val system: String,
    val java: String,
    @SerialName("traza") val stackTrace: String,
)
