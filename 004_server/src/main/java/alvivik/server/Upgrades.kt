/*
 * Accumulates per-card upgrade values into running totals, one field per stat, each time a card is
 * passed to add.
 */
package alvivik.server

import alvivik.shared.content.CardDef

/** Upgrade totals accumulated from the cards added to it. */
class Upgrades {
    var speed = 0f
    var damage = 0f
    var fireRate = 0f
    var extraCharges = 0
    var recharge = 0f
    var dodgeCooldownCut = 0f
    var comboWindow = 0f
    var lifeSteal = 0f
    var maxShield = 0
    /**
     * Starts at 12, so the first shield card can only lower the interval; a card asking for more
     * than 12 leaves it at 12.
     */
    var shieldEvery = 12f
    var kickReach = 0f
    var electrocute = 0f
    var boltJumps = 0
    var slow = 0f
    var freeze = 0f
    var burn = 0f
    var knockback = 0f
    var explodeOnKill = 0f
    var dodgeOil = false
    var waveOnLoss = 0f
    var magnet = 0f
    var extraDodges = 0
    var dodgeOnKill = false
    var perfectDodge = 0f
    var dodgePush = 0f

    fun add(c: CardDef) {
        speed += c.speed
        damage += c.damage
        fireRate += c.fireRate
        extraCharges += c.extraCharges
        recharge += c.recharge
        // The dodge cooldown cut never goes above 0.6.
        dodgeCooldownCut = (dodgeCooldownCut + c.dodgeCooldownCut).coerceAtMost(0.6f)
        comboWindow += c.comboWindow
        lifeSteal += c.lifeSteal
        // Shields stack; the shortest shield interval wins.
        if (c.shield > 0) { maxShield += c.shield; shieldEvery = minOf(shieldEvery, c.shieldEvery) }
        kickReach += c.kickReach
        electrocute += c.electrocute
        boltJumps += c.boltJumps
        slow += c.slow
        freeze += c.freeze
        burn += c.burn
        knockback += c.knockback
        explodeOnKill += c.explodeOnKill
        // Once true, the flag stays true for all later cards.
        if (c.dodgeOil) dodgeOil = true
        // Takes the largest single card value instead of a sum: 0.3 then 0.5 gives 0.5.
        waveOnLoss = maxOf(waveOnLoss, c.waveOnLoss)
        magnet += c.magnet
        extraDodges += c.extraDodges
        if (c.dodgeOnKill) dodgeOnKill = true
        perfectDodge += c.perfectDodge
        dodgePush += c.dodgePush
    }
}
