package alvivik.server

/** An experience crystal holding [amount]; drifts toward a player with vx/vy. */
class Crystal(var x: Float, var y: Float, val amount: Float) {
    var vx = 0f
    var vy = 0f
}
