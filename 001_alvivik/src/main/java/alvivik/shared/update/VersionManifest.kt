package alvivik.shared.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Manifiesto de versión.
 *
 * Formato:
 *
 *   {
 *     "build": 7,
 *     "version": "0.7.0",
 *     "url": "descargas/Alvivik-7.zip",
 *     "tamano": 12345678,
 *     "sha256": "...",
 *     "notas": "Descripción de cambios"
 *   }
 *
 * `notas` es opcional y por defecto queda vacío.
 */
@Serializable
data class VersionManifest(
    val build: Int,
    val version: String,
    val url: String,
    @SerialName("tamano") val size: Long,
    val sha256: String,
    @SerialName("notas") val notes: String = "",
)
