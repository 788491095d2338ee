/*
 * Immutable event record with a type, a position and optional text.
 */
package alvivik.server

data class GameEvent(val type: String, val x: Float, val y: Float, val text: String? = null)
