/*
 * Commands a player sends to the server: movement and action input, a card choice, or applying a
 * named element at integer coordinates.
 */
package alvivik.server

sealed interface Command {
    val player: Int

    /**
     * Only player, movement and aim are required; every action flag defaults to false and
     * selectFlask defaults to -1.
     */
    data class PlayerInput(
        override val player: Int, val dx: Float, val dy: Float,
        val aimX: Float, val aimY: Float, val firing: Boolean = false,
        val dodge: Boolean = false, val kick: Boolean = false, val interact: Boolean = false,
        val previousWeapon: Boolean = false, val nextWeapon: Boolean = false,
        val throwFlask: Boolean = false, val selectFlask: Int = -1
    ) : Command

    data class ChooseCard(override val player: Int, val index: Int) : Command

    data class ApplyElement(override val player: Int, val x: Int, val y: Int, val element: String) : Command
}
