package alvivik.server

import alvivik.shared.combat.Weapon
import alvivik.shared.content.CardDef

class Player(val id: Int, x: Float, y: Float) : Body(x, y, 0.38f) {
    /** Two inventory slots; null = empty. */
    val weapons = arrayOfNulls<Weapon>(2)
    var activeSlot = 0
    var cause = ""
    var dx = 0f
    var dy = 0f
    var aimX = 0f
    var aimY = 0f
    var firing = false
    var fireCooldown = 0f
    var dodging = 0f
    /** Banked evade charges. */
    var dodgeCharges = 1f
    /** Time since the last roll. */
    var sinceDodge = 99f
    var dodgedThisRoll = false
    /** Whether the current roll already refunded its cooldown. */
    var refundedThisDodge = false
    /** Ids of enemies already pushed during the current roll. */
    val pushedThisDodge = HashSet<Int>()
    var dodgeX = 0f
    var dodgeY = 0f
    var kickCooldown = 0f
    var lastKick = 0f
    var chargeTime = 0f
    var charges = FloatArray(0)
    val flasks = HashSet<Int>()
    var selectedFlask = 0
    var wantsDodge = false
    var wantsKick = false
    var wantsInteract = false
    var wantsPrevious = false
    var wantsNext = false
    var wantsThrow = false
    var invulnerableLeft = 0f
    /**
     * Recomputed on every read, so any value at or below zero, including a negative leftover,
     * counts as not invulnerable.
     */
    val invulnerable get() = invulnerableLeft > 0f
    var maxHealth = MAX_HEALTH
    var level = 1
    var experience = 0f
    val upgrades = Upgrades()
    /** Cards drafted so far, by name -> stack count. */
    val cards = LinkedHashMap<String, Int>()
    /** Names of banished cards. */
    val banished = HashSet<String>()
    /** Cards currently on offer. */
    var offeredCards: List<CardDef> = emptyList()
    /** Whether this player is currently banishing instead of picking. */
    var banishing = false
    /** Level-up choices still pending. */
    var pendingChoices = 0
    /** Current shield points. */
    var shield = 0
    var shieldRecharge = 0f

    /**
     * Read through activeSlot on every call, so this is null when that slot is empty and throws if
     * activeSlot ever leaves 0..1.
     */
    val weapon: Weapon? get() = weapons[activeSlot]

    init {
        // The Body constructor is not given health, so it is set here and starts equal to
        // maxHealth.
        health = MAX_HEALTH
    }

    companion object {
        const val MAX_HEALTH = 100f
    }
}
