package alvivik.shared.chemistry

import java.util.BitSet
import alvivik.shared.content.Content
import alvivik.shared.content.ReactionType
import alvivik.shared.util.Rng

/**
 * Grid of timed elements per cell, stepped by reaction rules.
 *
 * Rules are read entirely from [Content.reactions].
 */
class ChemistryGrid(
    val width: Int,
    val height: Int,
    private val content: Content,
    private val rng: Rng,
    /** How many ticks a cell keeps the player's mark after the player touches it. */
    private val trailSteps: Int = 50,
) {
    /**
     * Each cell owns n consecutive ttl slots, one per element index 0 until n.
     */
    private val n = content.elements.size

    /** ttl[(y*w + x)*n + e]; 0 = absent, otherwise ticks remaining. */
    private val ttl = IntArray(width * height * n)
    private val duration = IntArray(n) { content.elements[it].duration }

    private class Rule(
        val type: ReactionType,
        val requires: IntArray,
        val neighbourRequires: IntArray,
        val forbids: IntArray,
        val neighbourForbids: IntArray,
        val removes: IntArray,
        val adds: IntArray,
        val neighbourRemoves: IntArray,
        val neighbourAdds: IntArray,
        val chance: Float,
        val chaos: Float,
        val event: String?,
    )

    private class Change(
        val x: Int,
        val y: Int,
        val removes: IntArray,
        val adds: IntArray,
        /** True when the player touched this reaction, directly or by adjacency. */
        val playerCaused: Boolean,
    )

    /** Parsed once from the content's reactions, with element ids resolved to indices. */
    private val rules: List<Rule> = content.reactions.map { r ->
        Rule(
            r.type,
            r.requires.map { content.index(it) }.toIntArray(),
            r.neighbourRequires.map { content.index(it) }.toIntArray(),
            r.forbids.map { content.index(it) }.toIntArray(),
            r.neighbourForbids.map { content.index(it) }.toIntArray(),
            r.removes.map { content.index(it) }.toIntArray(),
            r.adds.map { content.index(it) }.toIntArray(),
            r.neighbourRemoves.map { content.index(it) }.toIntArray(),
            r.neighbourAdds.map { content.index(it) }.toIntArray(),
            r.chance,
            r.chaos,
            r.event,
        )
    }

    /** Scratch buffer of this tick's reactions, reused across ticks. */
    private val changes = ArrayList<Change>()

    /** Per-cell ticks the player's trail remains. */
    private val trail = IntArray(width * height)
    private val passiveFactor = content.chaos.passiveFactor

    /** Chaos gained this step from player-caused reactions. */
    var playerChaos: Float = 0f
        private set

    /** Most recent player-owned chaos source on this grid. */
    var focusX: Int = 0
        private set
    var focusY: Int = 0
        private set

    /** Cells that changed this step, for the renderer's dirty tracking. */
    val dirty = BitSet(width * height)

    fun inside(x: Int, y: Int) = x in 0 until width && y in 0 until height
    /**
     * Coordinates must be inside; unlike addElement, this does not check them.
     */
    fun has(x: Int, y: Int, element: Int) = ttl[(y * width + x) * n + element] != 0
    fun has(x: Int, y: Int, id: String) = has(x, y, content.index(id))

    fun addElement(x: Int, y: Int, element: Int, playerCaused: Boolean = false) {
        if (!inside(x, y)) return
        // Re-adding resets the element to its full duration rather than stacking; a duration of 0
        // leaves it absent.
        ttl[(y * width + x) * n + element] = duration[element]
        dirty.set(y * width + x)
        if (playerCaused) mark(x, y)
    }

    fun addElement(x: Int, y: Int, id: String, playerCaused: Boolean = false) =
        addElement(x, y, content.index(id), playerCaused)

    /** Marks a cell as player-influenced without changing what is there. */
    fun mark(x: Int, y: Int) {
        if (inside(x, y)) trail[y * width + x] = trailSteps
    }

    /** Whether the player's recent influence has touched this cell. */
    fun marked(x: Int, y: Int): Boolean = inside(x, y) && trail[y * width + x] > 0

    /** Removes an element from a cell. */
    fun removeElement(x: Int, y: Int, element: Int) {
        if (!inside(x, y)) return
        ttl[(y * width + x) * n + element] = 0
        dirty.set(y * width + x)
    }

    /**
     * Advances one tick.
     *
     * Reactions are evaluated against the pre-step state and applied as a batch.
     *
     * Returns the total chaos of all reactions fired, passive ones scaled by the passive factor.
     */
    fun step(events: MutableList<ChemistryEvent>): Float {
        // Cleared at the start of each step, so edits made between steps are no longer flagged
        // once step runs.
        dirty.clear()
        changes.clear()
        var totalChaos = 0f

        // playerChaos covers one step only; focusX and focusY keep their value across steps.
        playerChaos = 0f

        for (y in 0 until height) {
            for (x in 0 until width) {
                // The rng is drawn in row-major cell order, then rule order, then neighbour order,
                // and skipped candidates draw nothing. Reordering these loops changes the results
                // for the same seed.
                for (rule in rules) {
                    if (!hasAll(x, y, rule.requires) || hasAny(x, y, rule.forbids)) continue
                    when (rule.type) {
                        ReactionType.CELL -> {
                            if (rng.nextFloat() < rule.chance) {
                                val playerCaused = marked(x, y)
                                changes.add(Change(x, y, rule.removes, rule.adds, playerCaused))
                                totalChaos += fire(rule, x, y, playerCaused, events)
                            }
                        }
                        ReactionType.NEIGHBOUR -> {
                            // Each neighbour rolls separately, so one source cell can queue up to
                            // four changes per rule.
                            for (d in NEIGHBOURS) {
                                val nx = x + d[0]
                                val ny = y + d[1]
                                if (!inside(nx, ny)) continue
                                if (!hasAll(nx, ny, rule.neighbourRequires)) continue
                                if (hasAny(nx, ny, rule.neighbourForbids)) continue
                                // Skip a neighbour that already has every added element
                                // when the rule would remove nothing from it.
                                if (hasEverything(nx, ny, rule.neighbourAdds) && rule.neighbourRemoves.isEmpty()) continue
                                if (rng.nextFloat() < rule.chance) {
                                    val exposedToPlayer = marked(x, y) || marked(nx, ny)
                                    // Only the neighbour changes; the rule's own removes and adds
                                    // are not used for this type.
                                    changes.add(Change(nx, ny, rule.neighbourRemoves, rule.neighbourAdds, exposedToPlayer))
                                    totalChaos += fire(rule, nx, ny, exposedToPlayer, events)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Applied after the scan, so every rule saw the pre-step state. Removes go before adds, so
        // removing and adding the same element refreshes it. Later changes win, so a later remove
        // undoes an earlier add in the same cell.
        for (c in changes) {
            for (e in c.removes) removeElement(c.x, c.y, e)
            for (e in c.adds) addElement(c.x, c.y, e, c.playerCaused)
        }

        // Trail decays after this step's marks are set. With trailSteps 50, a cell marked now
        // holds 49 and stays marked for the next 49 steps.
        for (i in trail.indices) if (trail[i] > 0) trail[i]--
        age()
        return totalChaos
    }

    /**
     * Records the rule's event and returns its chaos; player-caused chaos also
     * updates [playerChaos] and the focus.
     */
    private fun fire(
        rule: Rule,
        x: Int,
        y: Int,
        playerCaused: Boolean,
        events: MutableList<ChemistryEvent>,
    ): Float {
        rule.event?.let { events += ChemistryEvent(it, x, y, playerCaused) }
        // Passive chaos is scaled. The return value also counts player-caused chaos, unscaled.
        if (!playerCaused) return rule.chaos * passiveFactor
        // Focus moves only for positive chaos, and the last such firing in scan order wins.
        if (rule.chaos > 0f) {
            playerChaos += rule.chaos
            focusX = x
            focusY = y
        }
        return rule.chaos
    }

    /**
     * Runs after changes are applied. An element with duration 5 added during step holds 4
     * afterwards and is seen by the next 4 steps. One added between steps is seen by 5.
     */
    private fun age() {
        for (i in ttl.indices) {
            val t = ttl[i]
            if (t > 0) {
                ttl[i] = t - 1
                // i / n is the cell index y*width + x; the cell is flagged only when an element
                // expires.
                if (t == 1) dirty.set(i / n)
            }
        }
    }

    private fun hasAll(x: Int, y: Int, elements: IntArray): Boolean {
        val base = (y * width + x) * n
        for (e in elements) if (ttl[base + e] == 0) return false
        return true
    }

    private fun hasAny(x: Int, y: Int, elements: IntArray): Boolean {
        val base = (y * width + x) * n
        for (e in elements) if (ttl[base + e] != 0) return true
        return false
    }

    /**
     * An empty list gives false, so the neighbour skip never applies to a rule with no
     * neighbourAdds.
     */
    private fun hasEverything(x: Int, y: Int, elements: IntArray): Boolean =
        elements.isNotEmpty() && hasAll(x, y, elements)

    private companion object {
        val NEIGHBOURS: Array<IntArray> =
            arrayOf(intArrayOf(1, 0), intArrayOf(-1, 0), intArrayOf(0, 1), intArrayOf(0, -1))
    }
}
