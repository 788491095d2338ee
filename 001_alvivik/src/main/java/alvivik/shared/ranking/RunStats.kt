/*
 * Holds one game run's results as a serializable record whose JSON keys are Spanish while the
 * Kotlin properties are English.
 */
package alvivik.shared.ranking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only installation, version, cause, seconds and level must be present when decoding; missing
 * fields take their defaults, with maxCombo falling back to 1.
 */
@Serializable
data class RunStats(
    @SerialName("instalacion") val installation: String,
    val version: String,
    @SerialName("causa") val cause: String,
    @SerialName("segundos") val seconds: Int,
    @SerialName("nivel") val level: Int,
    @SerialName("cartas") val cards: Map<String, Int> = emptyMap(),
    @SerialName("recetas") val recipes: List<String> = emptyList(),
    @SerialName("comboMaximo") val maxCombo: Int = 1,
    @SerialName("puntuacion") val score: Long = 0,
)
