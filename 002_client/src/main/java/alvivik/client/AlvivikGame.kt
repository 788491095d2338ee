package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Cursor
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.BufferUtils
import com.badlogic.gdx.utils.ScreenUtils
import java.io.File
import ktx.app.KtxGame
import ktx.app.KtxScreen
import alvivik.server.GameServer
import alvivik.shared.content.Content
import alvivik.shared.content.ContentLoader
import alvivik.shared.content.Texts

class AlvivikGame : KtxGame<KtxScreen>() {
    lateinit var batch: SpriteBatch
    lateinit var style: Style
    lateinit var assets: Assets
    lateinit var mixer: AudioMixer
    val ranking = RankingClient()

    lateinit var settings: Settings

    /** Content loaded from the mods folder. */
    lateinit var content: Content

    /** Texts built from the loaded content. */
    lateinit var texts: Texts

    /** Handed to the video settings to place the window. */
    var placeWindow: ((width: Int, height: Int) -> Unit)? = null

    var captureEndedAt: Long = -1L

    private val capturesFolder: File? =
        System.getProperty("alvivik.capturas")?.let(::File)
    private var nextCapture = 2f
    private var captures = 0

    /** Con -Dpandemonium.provocarFallo=true: provocar un cierre para probar los informes de caida. */
    private var failAt = if (System.getProperty("alvivik.provocarFallo") == "true") 3f else -1f

    /** Cursor de mira dibujado a mano; null si no se pudo crear. */
    private var crosshair: Cursor? = null

    override fun create() {
        settings = Settings()
        settings.applyVideo(placeWindow)
        batch = SpriteBatch()
        style = Style()
        content = ContentLoader.load(GameServer.modsFolder())
        texts = Texts(content.texts)
        // Needs the pack ids, so content must load first. The mixer and applyAudio then need
        // assets.
        assets = Assets(GameServer.modsFolder(), content.packs.map { it.id })
        mixer = AudioMixer(assets)
        applyAudio()
        crosshair = createCrosshair()
        Gdx.app.log("Alvivik", "Loaded packs: ${content.packs.joinToString { it.id }}")
        addScreen(MenuScreen(this))
        addScreen(GameScreen(this))
        // Both screens must be added before this, because play looks up GameScreen.
        if (System.getProperty("alvivik.directo") == "true") play() else setScreen<MenuScreen>()
    }

    /** Pasa los ajustes a los mezcladores.
     *  El volumen general pesa igual sobre los efectos, la musica y el ambiente. */
    fun applyAudio() {
        // With volume 0.5 and master 0.8, effects play at 0.4.
        assets.volume = settings.volume * settings.masterVolume
        mixer.musicVolume = settings.musicVolume * settings.masterVolume
        mixer.ambientVolume = settings.ambientVolume * settings.masterVolume
    }

    /** El texto de la clave, con los valores dados y un texto por defecto. */
    fun text(key: String, byDefault: String, vararg values: Pair<String, Any?>): String =
        texts.pick(key, byDefault, *values)

    /** Sin texto por defecto: se usa la propia clave. */
    fun text(key: String, vararg values: Pair<String, Any?>): String = texts.pick(key, key, *values)

    /** Pausa la partida al perder el foco si los ajustes lo piden. */
    fun onFocusLost() {
        // Pause can arrive before create has run, and reading an unset lateinit property throws.
        if (!::settings.isInitialized) return
        if (settings.pauseOnFocusLoss) (shownScreen as? GameScreen)?.pauseIfPlaying()
    }

    override fun pause() {
        onFocusLost()
        super.pause()
    }

    override fun render() {
        // A negative value turns this off. Otherwise it counts down real frame time and throws
        // after about three seconds of rendering.
        if (failAt > 0f) {
            failAt -= Gdx.graphics.deltaTime
            if (failAt <= 0f) {
                throw IllegalStateException(
                    "Deliberate crash (-Dpandemonium.provocarFallo) to test crash reports")
            }
        }
        // Screens draw first, so a capture holds the frame just rendered.
        super.render()
        val folder = capturesFolder ?: return
        // una captura cada dos segundos
        nextCapture -= Gdx.graphics.deltaTime
        if (nextCapture > 0f) return
        // The countdown is reset rather than topped up, so a long frame yields one capture, not a
        // burst.
        nextCapture = 2f

        val width = Gdx.graphics.backBufferWidth
        val height = Gdx.graphics.backBufferHeight
        // Rows are read flipped, because the GL framebuffer starts at the bottom, so the PNG comes
        // out upright. The buffer holds width × height × 4 bytes, the size of the RGBA8888 pixmap
        // below.
        val pixels = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true)
        val pixmap = Pixmap(width, height, Pixmap.Format.RGBA8888)
        BufferUtils.copy(pixels, 0, pixmap.pixels, pixels.size)
        folder.mkdirs()
        // se reutilizan treinta nombres, que cubren un minuto
        PixmapIO.writePNG(Gdx.files.absolute(File(folder, "captura-${captures++ % 30}.png").path), pixmap)
        pixmap.dispose()
    }

    fun goToMenu() = setScreen<MenuScreen>()

    /** Starts a run, with the tutorial if it has not been seen yet. */
    fun play() {
        getScreen<GameScreen>().newRun(settings.tutorialSeen.not())
        setScreen<GameScreen>()
    }

    /** Starts a run with the tutorial, on request. */
    fun tutorial() {
        getScreen<GameScreen>().newRun(withTutorial = true)
        setScreen<GameScreen>()
    }

    /** Usa la mira como cursor, o la flecha del sistema si no se pide o no hay mira. */
    fun useCrosshair(enabled: Boolean) {
        val cursor = crosshair
        if (enabled && cursor != null) Gdx.graphics.setCursor(cursor)
        else Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow)
    }

    /** Una cruz de lineas de color con un puntito en el centro. */
    private fun createCrosshair(): Cursor? = runCatching {
        val size = 32
        val center = size / 2
        val dark = Pixmap(size, size, Pixmap.Format.RGBA8888)
        // primero la cruz oscura y gruesa, y encima la blanca fina, para que se vea sobre cualquier fondo
        fun cross(color: Color, thickness: Int) {
            dark.setColor(color)
            // Thickness 1 draws arms three pixels wide, and 0 draws them one pixel wide. Arms span
            // 5 to 12 pixels from the centre, leaving a gap around the dot.
            for (d in -thickness..thickness) {
                dark.drawLine(center + d, center - 12, center + d, center - 5)
                dark.drawLine(center + d, center + 5, center + d, center + 12)
                dark.drawLine(center - 12, center + d, center - 5, center + d)
                dark.drawLine(center + 5, center + d, center + 12, center + d)
            }
            // el puntito solido que marca el centro exacto
            dark.fillRectangle(center - thickness, center - thickness, thickness * 2 + 1, thickness * 2 + 1)
        }
        cross(Color(0f, 0f, 0f, .8f), 1)
        cross(Color.WHITE, 0)
        // The hotspot is the centre pixel. Any failure here yields null, and the system arrow is
        // used instead.
        Gdx.graphics.newCursor(dark, center, center).also { dark.dispose() }
    }.getOrNull()

    override fun dispose() {
        // Screens are disposed before the shared resources.
        super.dispose()
        crosshair?.dispose()
        assets.dispose()
        style.dispose()
        batch.dispose()
    }
}
