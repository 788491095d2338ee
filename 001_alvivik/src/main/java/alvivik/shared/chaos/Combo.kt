package alvivik.shared.chaos

import alvivik.shared.content.ChaosDef

/** Runtime state of the tiered Chaos combo system. */
class Combo(val def: ChaosDef = ChaosDef()) {
    /** Current Chaos points; the tier climbs by point thresholds. */
    var points = 0f
        private set
    /** Time left to keep earning before the clock drains the combo to zero. */
    var windowLeft = 0f
        private set
    /** Score earned so far. */
    var score = 0L
        private set
    var bestMultiplier = 1
        private set
    /** Added on top of the def's window length. */
    var extraWindow = 0f

    /** Set by the last [add]: true if that input crossed a tier boundary. */
    var tierUp = false
        private set
    /** The window is running, i.e. there is chaos to keep alive. */
    val enabled get() = windowLeft > 0f
    /** Highest tier whose point threshold has been crossed (0 is the floor tier). */
    val tierIndex get() = def.tiers.indexOfLast { points >= it.from }.coerceAtLeast(0)
    val tier get() = def.tiers[tierIndex]
    val multiplier get() = tier.multiplier
    val inFrenzy get() = tier.frenzy
    /** 0..1 progress inside the current tier; full at the top tier forever. */
    fun progress(): Float {
        val i = tierIndex
        // The top tier has no next threshold to measure against, so it reports full.
        if (i >= def.tiers.size - 1) return 1f
        val from = def.tiers[i].from
        return ((points - from) / (def.tiers[i + 1].from - from)).coerceIn(0f, 1f)
    }
    /** 0..1 remaining before the clock breaks the combo. */
    fun window() = (windowLeft / (def.window + extraWindow)).coerceIn(0f, 1f)

    /** Earn chaos; returns the score gained (times the current multiplier). */
    fun add(p: Float): Long {
        // Cleared before the early return so a non-positive input never leaves a stale tier-up
        // flag.
        tierUp = false
        if (p <= 0f) return 0
        val before = tierIndex
        points += p
        // Each earn refills the window to full length rather than adding to what is left.
        windowLeft = def.window + extraWindow
        tierUp = tierIndex > before
        bestMultiplier = maxOf(bestMultiplier, multiplier)
        // Truncated toward zero, e.g. p 1.5, pointsPerChaos 10, multiplier 3 gives 45.
        val gained = (p * def.pointsPerChaos * multiplier).toLong()
        score += gained
        return gained
    }

    /** Player mess-up: breaks the combo; returns the multiplier that was lost (for feedback). */
    fun lose(): Int {
        val m = if (enabled) multiplier else 1
        points = 0f
        windowLeft = 0f
        return m
    }

    /**
     * Tick: drains the clock and erodes points while the clock is running.
     * Returns the multiplier at breaking time if the combo just broke, otherwise 0.
     */
    fun update(delta: Float): Int {
        if (windowLeft <= 0f) return 0
        // Captured before draining so a break reports the multiplier that was held.
        val m = multiplier
        windowLeft -= delta
        // Proportional decay: with decay 0.5 and delta 0.1, 5% of points go each tick, so decay
        // alone never reaches zero.
        if (windowLeft > 0f) points -= points * def.decay * delta
        else {
            points = 0f
            windowLeft = 0f
            return m
        }
        return 0
    }
}
