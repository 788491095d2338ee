package alvivik.shared.chemistry

/** A chemistry [event] at tile ([x], [y]); [playerCaused] marks events the player caused. */
data class ChemistryEvent(val event: String, val x: Int, val y: Int, val playerCaused: Boolean = false)
