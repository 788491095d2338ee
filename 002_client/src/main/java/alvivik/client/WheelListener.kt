/*
 * Cycles the selected flask through the local player's sorted unlocked flasks on wheel scroll.
 */
package alvivik.client

import com.badlogic.gdx.InputAdapter

/** Cambia de frasco con la rueda del ratón, entre los desbloqueados. */
class WheelListener(private val screen: GameScreen) : InputAdapter() {
    override fun scrolled(amountX: Float, amountY: Float): Boolean {
        val unlocked = screen.localPlayer()?.flasks?.sorted().orEmpty()
        if (unlocked.isEmpty() || amountY == 0f) return false
        val index = unlocked.indexOf(screen.selectedFlask).coerceAtLeast(0)
        // Wraps around: with [1, 3] and 3 selected, a positive scroll gives floorMod(2, 2) = 0, so
        // flask 1.
        screen.selectedFlask = unlocked[Math.floorMod(index + if (amountY > 0) 1 else -1, unlocked.size)]
        return true
    }
}
