package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Preferences of the player, persisted across sessions.
 *
 * Backed by the libGDX preferences store; the store name is per-profile (`-Dpandemonium.perfil`).
 * Wrapped in delegates, so consumers use regular read/write properties.
 */
class Settings {

    /**
     * Each profile gets its own store, so profiles never share settings, records or the
     * installation id.
     */
    private val prefs = Gdx.app.getPreferences(System.getProperty("alvivik.perfil")?.let { "alvivik-$it" } ?: "alvivik")

    /** Window mode, one of the MODE_* values. */
    var screenMode: String by text("modoPantalla", if (prefs.getBoolean("pantallaCompleta", false)) MODE_FULLSCREEN else MODE_WINDOWED)
    /** Windowed resolution, "WxH". */
    var resolution: String by text("resolucion", "1280x720")
    var vsync: Boolean by bool("vsync", true)
    /** 0 = no limit; otherwise FPS target (see [Graphics.setForegroundFPS], applied in `applyVideo`). */
    var fpsLimit: Int
        get() = prefs.getInteger("limiteFps", 0)
        set(v) { prefs.putInteger("limiteFps", v).flush() }
    /** Lighter visual effects. */
    var lowPerformance: Boolean by bool("bajoRendimiento", false)

    /** Global volume, [0, 1]. */
    var masterVolume: Float by realValue("volumenGeneral", 1f)
    /** Effects volume, [0, 1]. */
    var volume: Float by realValue("volumen", 0.8f)
    var musicVolume: Float by realValue("volumenMusica", 0.6f)
    /** Ambient volume. */
    var ambientVolume: Float by realValue("volumenAmbiente", 0.7f)

    /** Small room minimap. */
    var minimap: Boolean by bool("minimapa", true)
    /** Indicators pointing at enemies. */
    var enemyArrows: Boolean by bool("flechasEnemigos", true)
    /** Floating numbers for damage and heals. */
    var floatingNumbers: Boolean by bool("numerosFlotantes", true)
    /** Pause when the window loses focus. */
    var pauseOnFocusLoss: Boolean by bool("pausaAlPerderFoco", true)
    /** Check for a new version. */
    var checkUpdates: Boolean by bool("comprobarActualizaciones", true)
    /** UI scale, clamped to [0.75, 1.5]. */
    var uiScale: Float
        get() = prefs.getFloat("escalaInterfaz", 1f)
        set(v) { prefs.putFloat("escalaInterfaz", v.coerceIn(0.75f, 1.5f)).flush() }
    var tutorialSeen: Boolean by bool("tutorialVisto", false)
    /** Contextual pop-ups the first time something happens (see [seenHints]). */
    var hints: Boolean by bool("pistas", true)
    /** Hints already shown, by id. Check them with `id in seenHints`; mark them with [showHint]. */
    val seenHints: Set<String>
        get() = prefs.getString("pistasVistas", "").split('\n').filter { it.isNotEmpty() }.toSet()
    /**
     * Entries are newline-joined, so an id containing '\n' would read back as several ids. Marking
     * an id twice stores it once.
     */
    fun showHint(id: String) { prefs.putString("pistasVistas", (seenHints + id).joinToString("\n")).flush() }
    /** Forget all hints, to see them again. */
    fun forgetHints() { prefs.remove("pistasVistas"); prefs.flush() }
    /** Flashes intensity, [0, 1]. */
    var flashes: Float by realValue("destellos", 1f)
    /** Fewer particles. */
    var reduceParticles: Boolean by bool("reducirParticulas", false)
    /** Color-blind palette, one of [PALETTES]. */
    var colorBlindPalette: String by text("paletaDaltonismo", "normal")

    /** Saved key bindings (see [Controls]). */
    val controls: Controls = Controls(object : KeyStore {
        // Null for an absent key, so [Controls] can tell "unset" apart from a stored code.
        override fun read(key: String): Int? = if (prefs.contains(key)) prefs.getInteger(key) else null
        override fun write(key: String, code: Int) { prefs.putInteger(key, code).flush() }
        override fun delete(key: String) { prefs.remove(key); prefs.flush() }
    })

    /** Whether shared telemetry is enabled. Null = not chosen yet. */
    var stats: Boolean?
        get() = if (prefs.contains("estadisticas")) prefs.getBoolean("estadisticas") else null
        set(v) {
            // Null removes the key, so the getter reports "not chosen" again.
            if (v == null) prefs.remove("estadisticas") else prefs.putBoolean("estadisticas", v)
            prefs.flush()
        }

    /** Random id of this installation, created and stored on first use. */
    val installation: String
        get() = prefs.getString("instalacion", "").ifEmpty {
            // The id is generated on the first read and flushed, so later reads return the same
            // value.
            UUID.randomUUID().toString().also { prefs.putString("instalacion", it).flush() }
        }

    /** Discovered fusions, by name. */
    val discoveredFusions: Set<String>
        get() = prefs.getString("fusiones", "").split('\n').filter { it.isNotEmpty() }.toSet()

    /** Marks a fusion as discovered. Returns true when it was new. */
    fun discover(name: String): Boolean {
        val current = discoveredFusions
        if (name in current) return false
        // Same newline-joined format as the hints, so a name containing '\n' would read back as
        // several names.
        prefs.putString("fusiones", (current + name).joinToString("\n")).flush()
        return true
    }

    /** Public nickname, cleaned by [RankingClient.cleanName]. */
    var playerName: String
        get() = prefs.getString("nombreJugador", "Anónimo")
        set(v) { prefs.putString("nombreJugador", RankingClient.cleanName(v)).flush() }

    /** Personal bests, kept locally (see [recordRun]). */
    val recordScore: Long get() = prefs.getLong("recordPuntuacion", 0L)
    val recordLevel: Int get() = prefs.getInteger("recordNivel", 0)
    val recordCombo: Int get() = prefs.getInteger("recordCombo", 0)

    /** Stores a run's score as a new personal best, when it beats the previous one. Returns whether a record was beaten. */
    fun recordRun(score: Long, level: Int, combo: Int): Boolean {
        // A tie is not a record. Level and combo are stored from the same run as the score, not as
        // separate maxima.
        if (score <= recordScore) return false
        prefs.putLong("recordPuntuacion", score).putInteger("recordNivel", level).putInteger("recordCombo", combo).flush()
        return true
    }

    /**
     * Applies the video settings to the window (full screen included).
     *
     * [place] receives the window position, centering the windowed resolution on the monitor.
     */
    fun applyVideo(place: ((Int, Int) -> Unit)? = null) {
        val g = Gdx.graphics
        g.setVSync(vsync)
        // A limit of 0 means no limit.
        g.setForegroundFPS(fpsLimit)
        // "-Dpandemonium.ventana=true" leaves the window mode untouched, whatever the settings say
        if (System.getProperty("alvivik.ventana") == "true") return
        val monitor = g.displayMode
        when (screenMode) {
            MODE_FULLSCREEN -> {
                // Full screen and windowed both reset decorations, so a previous borderless
                // setting does not carry over.
                g.setUndecorated(false)
                g.setFullscreenMode(monitor)
            }
            MODE_BORDERLESS -> {
                g.setUndecorated(true)
                g.setWindowedMode(monitor.width, monitor.height)
                // Borderless fills the monitor from its top-left corner.
                place?.invoke(0, 0)
            }
            else -> {
                // Parses "WxH", e.g. "1920x1080" gives 1920 to 1080. Any part that isn't a number
                // is dropped, and anything other than exactly two numbers falls back to 1280x720.
                val (w, h) = resolution.split('x').mapNotNull { it.toIntOrNull() }
                    .let { if (it.size == 2) it[0] to it[1] else 1280 to 720 }
                g.setUndecorated(false)
                g.setWindowedMode(w.coerceAtMost(monitor.width), h.coerceAtMost(monitor.height))
                // Centers using the unclamped size. On a 1920x1080 monitor, 1280x720 gives (320,
                // 180). A size larger than the monitor gives 0 rather than a negative offset.
                place?.invoke(((monitor.width - w).coerceAtLeast(0)) / 2, ((monitor.height - h).coerceAtLeast(0)) / 2)
            }
        }
    }

    private fun realValue(key: String, byDefault: Float) = object : ReadWriteProperty<Any?, Float> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getFloat(key, byDefault)
        override fun setValue(thisRef: Any?, property: KProperty<*>, v: Float) {
            // Values are clamped on write only. A value stored outside [0, 1] by other means reads
            // back as is.
            prefs.putFloat(key, v.coerceIn(0f, 1f)).flush()
        }
    }

    private fun bool(key: String, byDefault: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getBoolean(key, byDefault)
        override fun setValue(thisRef: Any?, property: KProperty<*>, v: Boolean) { prefs.putBoolean(key, v).flush() }
    }

    private fun text(key: String, byDefault: String) = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(key, byDefault)
        override fun setValue(thisRef: Any?, property: KProperty<*>, v: String) { prefs.putString(key, v).flush() }
    }

    companion object {
        const val MODE_WINDOWED = "ventana"
        const val MODE_FULLSCREEN = "completa"
        /** Borderless covering the whole screen. */
        const val MODE_BORDERLESS = "sinBordes"
        val RESOLUTIONS = listOf("1280x720", "1366x768", "1600x900", "1920x1080", "2560x1440")

        /** Selectable framerate limits. 0 = no limit. */
        val FPS_LIMITS = listOf(30, 60, 120, 144, 240, 0)

        /** Selectable palettes. */
        val PALETTES = listOf("normal", "protanopia", "deuteranopia", "tritanopia")
    }
}
