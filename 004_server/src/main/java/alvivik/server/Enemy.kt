/*
 * Enemy body whose health is its def's value scaled by healthMult, plus cooldowns and status
 * timers.
 */
package alvivik.server

import alvivik.shared.content.EnemyDef

class Enemy(
    val id: Int,
    val def: EnemyDef,
    x: Float,
    y: Float,
    healthMult: Float = 1f,
    val damageMult: Float = 1f
) : Body(x, y, def.radius) {
    val maxHealth = def.health * healthMult
    var attackCooldown = 0f
    /**
     * Staggers the first shot by id: a shot every 2 with id 10 gives 2 × (0.5 + 3/7) ≈ 1.86.
     */
    var fireCooldown = (def.shot?.every ?: 0f) * (0.5f + (id % 7) / 7f)
    var pendingTrail = 0f
    var selfDestroyed = false
    var electrocuted = 0f
    var slowed = 0f
    var frozen = 0f
    var burning = 0f

    init {
        health = maxHealth
    }

    /**
     * Checked in order, so freezing overrides electrocution, which overrides slowing.
     */
    val slowFactor: Float get() = if (frozen > 0f) 0f else if (electrocuted > 0f) 0.15f else if (slowed > 0f) 0.45f else 1f
}
