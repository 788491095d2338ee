package alvivik.server

import alvivik.shared.combat.Weapon

class Projectile(
    var x: Float, var y: Float, var vx: Float, var vy: Float,
    val weapon: Weapon, val damage: Float, var health: Float,
    var bounces: Int, var pierce: Int, val leaves: IntArray,
    /** Jugador que originó el proyectil. */
    val owner: Int,
    /** Radio de colisión; por defecto el del arma. */
    var radius: Float = weapon.radius,
    /** Proyectil derivado de otro. */
    val child: Boolean = false,
) {
    val initialHealth = health
    /**
     * Goes from 0 at spawn to 1 when health runs out. Health 2 of an initial 4 gives 0.5.
     */
    val progress: Float get() = 1f - (health / initialHealth).coerceIn(0f, 1f)
    val hitEnemies = HashSet<Body>(); var alive = true

    /** ¿Está en el aire? */
    var airborne = false
    /** ¿Viene de vuelta hacia quien lo lanzó? */
    var returning = false
    /** ¿Lo han atrapado? */
    var caught = false
    /** Fase de su órbita. */
    var orbitAngle = 0f
}
