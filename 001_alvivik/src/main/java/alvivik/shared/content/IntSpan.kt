/*
 * Serializable pair of integer bounds, min and max, compared by value as a data class.
 */
package alvivik.shared.content

import kotlinx.serialization.Serializable

@Serializable
data class IntSpan(val min: Int, val max: Int)
