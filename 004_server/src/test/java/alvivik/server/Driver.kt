package alvivik.server

import kotlin.math.roundToInt

/** Drives a GameServer the way GameScreen does: one input a frame, advance, drain the events. */
class Driver(val server: GameServer, val tutorial: Tutorial? = null) {
    val events = ArrayList<GameEvent>()
    val player: Player get() = server.world.players.getValue(1)

    /** Runs up to [seconds] of 60 Hz frames, sending what [input] returns each frame, until [until] holds. */
    fun run(seconds: Float, until: () -> Boolean = { false }, input: (Player) -> Command.PlayerInput? = { null }): Boolean {
        repeat((seconds * 60).roundToInt()) {
            input(player)?.let(server::send)
            server.advance(GameServer.DT)
            val frame = ArrayList<GameEvent>()
            server.drainEvents(frame)
            tutorial?.update(frame)
            events += frame
            if (until()) return true
        }
        return until()
    }

    /** One frame with [input]. */
    fun once(input: Command.PlayerInput) = run(GameServer.DT) { input }

    fun saw(type: String, text: String? = null) = events.any { it.type == type && (text == null || it.text == text) }

    /** Aims at (x, y), with the given buttons. */
    fun at(x: Float, y: Float, dx: Float = 0f, dy: Float = 0f, firing: Boolean = false, dodge: Boolean = false, kick: Boolean = false,
           interact: Boolean = false, next: Boolean = false, throwFlask: Boolean = false, flask: Int = -1) =
        Command.PlayerInput(1, dx, dy, x, y, firing, dodge, kick, interact, nextWeapon = next, throwFlask = throwFlask, selectFlask = flask)

    companion object {
        /** A local game from the repo root, as the client starts one, without waves or new objects. */
        fun quiet(seed: Long = 7L): Driver {
            val server = GameServer.local(seed)
            server.connect(1)
            server.spawnEnemies = false
            server.spawnObjects = false
            return Driver(server)
        }
    }
}
