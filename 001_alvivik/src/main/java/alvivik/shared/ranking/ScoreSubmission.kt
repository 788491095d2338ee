package alvivik.shared.ranking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Puntuación que envía un cliente al marcador.
 *
 * Campos (nombres en español):
 * ```
 * { nombre, puntuacion, nivel, mejorCombo, duracion, semilla, version, firma }
 * ```
 *
 * · `semilla` es el Long de la run.
 * · `firma` es el HMAC de canonical() con el secreto; vacía si no se ha firmado.
 */
@Serializable
data class ScoreSubmission(
    @SerialName("nombre") val name: String,
    @SerialName("puntuacion") val score: Long,
    @SerialName("nivel") val level: Int,
    @SerialName("mejorCombo") val bestCombo: Int,
    @SerialName("duracion") val duration: Int,
    @SerialName("semilla") val seed: Long,
    val version: String,
    @SerialName("firma") val signature: String = "",
) {
    /**
     * Cadena canónica sobre la que se calcula la firma: los campos (sin la firma) unidos
     * con '|' en este orden.
     */
    fun canonical(): String =
        listOf(
            name, score, level, bestCombo, duration, seed, version,
        ).joinToString("|")

    /**
     * Returns a copy, and the receiver keeps its old signature. canonical() leaves the signature
     * out, so re-signing an already signed value gives the same result.
     */
    fun signed(secret: String): ScoreSubmission =
        copy(signature = Hmac.hmac(secret, canonical()))

    /**
     * An empty secret always fails, whatever the signature holds.
     */
    fun signatureValid(secret: String): Boolean =
        secret.isNotEmpty() && Hmac.equal(signature, Hmac.hmac(secret, canonical()))
}
