package alvivik.client

import com.badlogic.gdx.audio.Music

/**
 * Mezclador de música adaptativa: 4 capas de pista y 2 ambientes.
 *
 * Las capas y los ambientes existen solo si el pack trae su pista; las que
 * faltan se ignoran.
 *
 * Todas las pistas arrancan a volumen 0 juntas en el primer update (reloj
 * común); update lleva cada volumen suavemente hacia su objetivo.
 */
class AudioMixer(assets: Assets) {
    private companion object {
        const val SMOOTHNESS = 2.5f
        val LAYERS = listOf("musica_base", "musica_ritmo", "musica_arpegio", "musica_frenesi")
        val AMBIENCES = listOf("ambiente_fuego", "ambiente_electrico")
    }

    var musicVolume = 0.6f
    var ambientVolume = 0.7f

    /**
     * current is the smoothed level before the ceiling is applied, and target is where it heads.
     */
    private class Layer(val music: Music, var current: Float = 0f, var target: Float = 0f)

    // Una capa por pista posible; null si el pack no la trae.
    private val layers = LAYERS.associateWith { assets.music(it)?.let { m -> Layer(m) } }
    private val ambiences = AMBIENCES.associateWith { assets.music(it)?.let { m -> Layer(m) } }
    private var playing = false

    /**
     * Runs only once. update calls it every time so that playback starts on the first update.
     */
    private fun begin() {
        if (playing) return
        playing = true
        (layers.values + ambiences.values).filterNotNull().forEach {
            // Todas arrancan AHORA, calladas, para que entren alineadas.
            it.music.isLooping = true
            it.music.volume = 0f
            it.music.play()
        }
    }

    fun update(dt: Float, base: Float, pace: Float, arpeggio: Float, frenzy: Float, fire: Float, electric: Float) {
        begin()
        layers[LAYERS[0]]?.target = base
        layers[LAYERS[1]]?.target = pace
        layers[LAYERS[2]]?.target = arpeggio
        layers[LAYERS[3]]?.target = frenzy
        ambiences[AMBIENCES[0]]?.target = fire
        ambiences[AMBIENCES[1]]?.target = electric

        fun tick(l: Layer?, ceiling: Float) {
            l ?: return
            // Each update closes dt·2.5 of the gap, so at dt = 0.016 that is 4%. The cap at 1
            // makes a long frame land on the target instead of overshooting.
            val k = (dt * SMOOTHNESS).coerceAtMost(1f)
            l.current += (l.target - l.current) * k
            l.music.volume = (l.current * ceiling)
        }
        // Changes to the volume fields apply on the next update. With the defaults, ambiences top
        // out at 0.7 × 0.5 = 0.35.
        layers.values.forEach { tick(it, musicVolume) }
        ambiences.values.forEach { tick(it, ambientVolume * 0.5f) } // textura por debajo de la música
    }
}
