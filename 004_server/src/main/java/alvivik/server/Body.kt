/*
 * Shared physics state for server bodies: position, velocity, health and a hit flash.
 */
package alvivik.server

import kotlin.math.sqrt

abstract class Body(var x: Float, var y: Float, val radius: Float) {
    var vx = 0f
    var vy = 0f
    var health = 1f
    var flash = 0f
    val alive: Boolean get() = health > 0f

    /**
     * Adds force to velocity along the unit vector pointing away from (fromX, fromY); a body at
     * (3,4) pushed from (0,0) with force 10 gains velocity (6, 8).
     */
    fun push(fromX: Float, fromY: Float, force: Float) {
        var dx = x - fromX
        var dy = y - fromY
        // Bodies on top of each other are pushed along +x.
        val len = sqrt(dx * dx + dy * dy).takeIf { it > 0.001f } ?: run {
            dx = 1f
            dy = 0f
            1f
        }
        vx += dx / len * force
        vy += dy / len * force
    }

    fun distance2(ox: Float, oy: Float): Float {
        val dx = x - ox
        val dy = y - oy
        return dx * dx + dy * dy
    }
}
