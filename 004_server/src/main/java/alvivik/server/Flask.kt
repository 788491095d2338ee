package alvivik.server

/** A thrown flask: flies straight for [flightTime] seconds, then spills the element of flask type [index]. */
class Flask(var x: Float, var y: Float, val vx: Float, val vy: Float, val flightTime: Float, val index: Int) {
    /** Flight time left; counts down from [flightTime]. */
    var health = flightTime
    /** Goes from 0 at the throw to 1 on landing. */
    val progress: Float get() = 1f - (health / flightTime).coerceIn(0f, 1f)
}
