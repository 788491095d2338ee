/*
 * Enemy-fired projectile state: fixed velocity and payload, with mutable position and health.
 */
package alvivik.server

class EnemyProjectile(
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float,
    var health: Float,
    val damage: Float,
    val radius: Float,
    val color: String,
    val element: Int,
    val splash: Float,
    val cause: String
)
