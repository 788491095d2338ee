/*
 * Holds a JSON manifest string together with its Base64 signature, using Spanish JSON keys.
 */
package alvivik.shared.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignedVersion(
    @SerialName("manifiesto") val manifest: String,
    @SerialName("firma") val signature: String,
)
