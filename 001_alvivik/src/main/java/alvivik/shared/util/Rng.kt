package alvivik.shared.util

import java.util.Random

/** Generador con semilla: la misma semilla repite la misma partida. */
class Rng(seed: Long) {
    private val random = Random(seed)

    /** Uniforme en [0, 1). */
    fun nextFloat(): Float = random.nextFloat()
}
