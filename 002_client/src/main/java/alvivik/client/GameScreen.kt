package alvivik.client

import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.badlogic.gdx.utils.viewport.FitViewport
import ktx.app.KtxScreen
import alvivik.server.GameEvent
import alvivik.server.GameServer
import alvivik.server.Tutorial
import alvivik.shared.content.CardDef
import alvivik.shared.content.ElementDef
import alvivik.shared.content.FlaskDef

/**
 * Pantalla de juego: dibuja el mundo que manda el servidor y el HUD.
 */
class GameScreen(private val game: AlvivikGame) : KtxScreen {

    private class Bolt(
        val x1: Float, val y1: Float, val x2: Float, val y2: Float,
        var health: Float = 0.18f,
    )

    private class Effect(
        val x: Float, val y: Float, val color: Color,
        val dimension: Float, val duration: Float,
    ) {
        /**
         * Starts full, so health / duration begins at 1.
         */
        var health = duration
    }

    private enum class State { PLAYING, PAUSED, DEAD, CHOOSING, TUTORIAL_END, GIVING_FEEDBACK }

    /**
     * Reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var server: GameServer
    private val camera = OrthographicCamera()
    private lateinit var viewport: FitViewport
    private val shapes = ShapeRenderer()
    private val colorBlindness = ColorBlindness()
    private val elements = game.content.elements
    /**
     * One color per element, in the same index order as elements. layerOrder below holds indices
     * into both.
     */
    private val colors = elements.map { Color.valueOf(it.color) }
    /** Índices de los elementos visibles, en el orden en que se pintan. */
    private val layerOrder = elements.indices.filter { !elements[it].hidden }
        .sortedBy { elements[it].layer }
    /**
     * Must stay declared before flaskSlots, chargesText and chargesBar, which take their size from
     * it. Those arrays are indexed in step with it and with selectedFlask.
     */
    private val flaskTypes = game.content.flaskTypes
    /** Ratón en coordenadas del mundo. */
    private val mouse = Vector2()
    /** Eventos recibidos del servidor. */
    private val events = ArrayList<GameEvent>()
    /** Destellos en el mundo que se apagan. */
    private val effects = ArrayList<Effect>()
    /** Colores por su texto, para no convertirlos a cada trazo. */
    private val colorCache = HashMap<String, Color>()
    /** Un color que se reutiliza. */
    private val tint = Color()
    private var selectedFlask = 0
    private var clock = 0f
    /**
     * Matches the health bar's maximum of 100.
     */
    private var previousHealth = 100f
    private var state: State = State.PLAYING
    private var deadTime = 0f
    private var heartbeat = 0f
    private var cameraX = 0f
    private var cameraY = 0f
    private var offerShown: List<CardDef>? = null
    private val bolts = ArrayList<Bolt>()
    /** Por elemento, sus fotogramas de química. */
    private val chemistrySheets = elements.map { assets.frames("quimica_${it.id}") }
    /** Vértices de un cuadrilátero, reutilizados al dibujar. */
    private val vertices = FloatArray(20)
    private val particles = Particles(assets.frame("brillo"), skin.getRegion("blanco"))
    private val remains = ArrayList<Remains>()

    /** Arremetida en curso por criatura. */
    private val lunges = HashMap<Int, Float>()
    private var visibleFire = 0
    private var visibleElectricity = 0
    /** El rectángulo visible del suelo, para no dibujar los decorados lejanos. */
    private var visibleX0 = 0
    private var visibleX1 = 0
    private var visibleY0 = 0
    private var visibleY1 = 0
    /** Ignora el botón pulsado hasta que se suelte. */
    private var awaitRelease = false

    // — Estadísticas de esta partida.
    private var runTime = 0f
    private var kills = 0
    /** Fusiones acertadas en esta partida. */
    private var runFusions = 0
    /**
     * The HUD stage has its own viewport, apart from the world camera, and shares game.batch.
     * ExtendViewport keeps at least 1280 by 720 units and widens the other axis instead of adding
     * bars.
     */
    private val stage = Stage(ExtendViewport(1280f, 720f), game.batch)

    // Refs a los widgets vivos, para actualizarlos sin reconstruir la UI cada fotograma.
    private val healthBar: ProgressBar = ProgressBar(0f, 100f, 0.5f, false, skin, "vida").apply {
        setAnimateDuration(0.15f)
    }
    private val healthText: Label = Label("", skin, "pequena")
    private val levelText: Label = Label(game.text("hud.level.short", "n" to 1), skin, "pequena")
    /**
     * Holds a fraction from 0 to 1 rather than raw experience.
     */
    private val experienceBar: ProgressBar = ProgressBar(0f, 1f, 0.001f, false, skin, "experiencia").apply {
        setAnimateDuration(0.2f)
    }
    /** Escudo activo, sólo si hay. */
    private val shieldText: Label = Label("", skin, "pequena")
    private val cardIcons: Table = Table()
    private var cardsSignature = ""
    private val chaosBar: ProgressBar = ProgressBar(0f, 1f, 0.001f, false, skin, "caos").apply {
        setAnimateDuration(0.12f)
    }
    private val windowBar: ProgressBar = ProgressBar(0f, 1f, 0.001f, false, skin, "ventana")
    private val multiplierText: Label = Label("x1", skin, "grande")
    private val chaosText: Label = Label(game.text("hud.chaos"), skin, "pequena")
    private val pointsText: Label = Label("0", skin, "grande")
    /** Tarjetas de las dos armas. */
    private val weaponCards = Array(2) { Table(skin) }
    private var weaponsSignature = ""
    /** Recuadro de cada botella; su carga va en [chargesText] y [chargesBar]. */
    private val flaskSlots = Array(flaskTypes.size) { Table(skin) }
    private val flasksHud = Table()
    private var flasksSignature = "-"
    private val chargesText = Array(flaskTypes.size) { Label("", skin, "pequena") }
    private val chargesBar = Array(flaskTypes.size) { ProgressBar(0f, 1f, 0.01f, false, skin, "ventana") }
    /** Avisos que salen y se apagan. */
    private val notices = VerticalGroup().apply {
        space(6f)
        columnCenter()
    }
    /** Hacia dónde mira cada criatura. */
    private val facingLeft = HashMap<Int, Boolean>()
    /** Textos flotantes sobre el mundo. */
    private val floaters = Group().apply { touchable = Touchable.disabled }
    private val indicator = Label("", skin).apply {
        setAlignment(com.badlogic.gdx.utils.Align.center)
        touchable = Touchable.disabled
    }
    /** Capa superpuesta a pantalla completa, oculta al empezar. */
    private val layer = Table().apply {
        setFillParent(true)
        isVisible = false
    }
    private var tutorial: Tutorial? = null
    /** Panel de la guía; oculto fuera del tutorial. */
    private val tutorialPanel = Table(skin).apply {
        isVisible = false
        touchable = Touchable.disabled
    }
    /** Firma del contenido del panel de la guía, para rehacerlo sólo si cambia. */
    private var tutorialSignature = ""
    private var wellDoneText = ""
    private var wasCelebrating = false
    /** Cartel de pistas, invisible al empezar. */
    private val hintText = Label("", skin).apply {
        setWrap(true)
        setAlignment(com.badlogic.gdx.utils.Align.center)
        color = Style.GOLD
        // setColor copies into the label's own color, so zeroing alpha here hides the hint without
        // touching Style.GOLD.
        color.a = 0f
        touchable = Touchable.disabled
    }
    private var hintClock = 0f
    private var frenzyPending = false
    /** Estado desde el que se abrió la opinión (al salir se vuelve ahí). */
    private var stateBeforeFeedback: State = State.PLAYING
    /** El panel del menú de muerte en curso, para compararlo y no rehacerlo cada fotograma. */
    private var currentDeathPanel: Table? = null
    /** Si la partida ya está cerrada. */
    private var runClosed = true
    /** Rueda del ratón: cambia la botella seleccionada. */
    private val wheel = object : InputAdapter() {
        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            // With no flask types the mod would divide by zero. Returning false also leaves the
            // scroll to other input processors.
            if (flaskTypes.isEmpty()) return false
            // Kotlin's mod with a positive divisor never returns a negative, so the index wraps
            // both ways. With three flask types, stepping back from 0 gives (-1).mod(3) = 2. A
            // positive amountY steps forward and any other value steps back.
            selectedFlask = (selectedFlask + if (amountY > 0f) 1 else -1).mod(flaskTypes.size)
            return true
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below every widget property. Placed any earlier, buildHud would read fields that are
     * still null.
     */
    init {
        buildHud()
    }

    private companion object {
        const val LOCAL_PLAYER = 1
        const val SPRITE_SCALE = 1.45f
        const val VIEW_WIDTH = 40f
        const val NOTICES_HEIGHT = 184f
        const val HINT_HEIGHT = 64f
        private val DODGE_BACKGROUND = Color(0f, 0f, 0f, 0.55f)
        private val DODGE_READY: Color = Color.valueOf("8fd1ffff")
        private val DODGE_CHARGING: Color = Color.valueOf("4a6a88ff")
        const val WEAPON_CARD_WIDTH = 300f
        const val WEAPON_CARD_HEIGHT = 132f
        const val WEAPON_CARD_SPRITE = 34f
        const val WEAPON_CARD_NAME_HEIGHT = 46f
        const val LEVEL_CARD_WIDTH = 290f
        const val LEVEL_CARD_HEIGHT = 410f
        const val LEVEL_CARD_TEXT_WIDTH = 240f
        const val LEVEL_CARD_NAME_HEIGHT = 84f
        const val LEVEL_CARD_DESCRIPTION_HEIGHT = 150f
        const val BOUNCE = 0.06f
        const val TURN_MARGIN = 0.35f
        /**
         * 40 by 23 world units is about 1.74:1, close to 16:9.
         */
        const val VIEW_HEIGHT = 23f
        private val CORNER_OPACITY = floatArrayOf(0f, 0.05f, 0.4f, 0.85f, 1f)
        /** Fotogramas por segundo de la animación de cada elemento. */
        private val CHEMISTRY_FPS = mapOf(
            "fuego" to 9f,
            "electricidad" to 14f,
            "agua" to 3f,
            "gas" to 2.5f,
            "vapor" to 3f,
            "aceite" to 1.2f,
        )
        private val VEIL = Color(0.03f, 0.01f, 0.05f, 0.72f)
        private val GROUND = Color.valueOf("1c1a22ff")
        private val HUD_BACKGROUND = Color.valueOf("00000080")
        private val ALTAR = Color.valueOf("3b2a4fff")
        private val ALTAR_GLOW = Color.valueOf("c58cffcc")
        private val GROUND_WEAPON = Color.valueOf("b9b4a8ff")
        private val BARREL_HOOP = Color.valueOf("00000066")
        private val CROSSHAIR = Color.valueOf("ffffff40")
        private val HIT = Color.valueOf("ff6b6bff")
        private val PLAYER_DODGING = Color.valueOf("ffffff55")
        private val KICK = Color.valueOf("ffd16655")
        private val KICK_EFFECT = Color.valueOf("ffd166ff")
        private val MUZZLE_FLASH = Color.valueOf("ffe8a0ff")
        private val EXPLOSION = Color.valueOf("ff8a2aff")
        private val ELECTRIC = Color.valueOf("fff23aff")
        private val SMOKE = Color.valueOf("3a3640b0")
        private val SOFT_SMOKE = Color.valueOf("4a465060")
        const val REMAINS_DURATION = 0.35f
        const val MINIMAP_WIDTH = 180f
        private val MINIMAP_BACKGROUND = Color.valueOf("0b0810cc")
        private val MINIMAP_OBJECT = Color.valueOf("8a8a92ff")
        private val MINIMAP_VIEW = Color.valueOf("ffffff80")
        const val DECO_DENSITY = 31
        const val LUNGE_DURATION = 0.18f
        /** Pista que corresponde a cada objeto. */
        private val OBJECT_HINTS = mapOf(
            "generador" to "generador",
            "bombona_gas" to "bombona",
            "pinchos" to "pinchos",
            "bloque_hielo" to "hielo",
        )
        /** Enemigos que tienen pista propia. */
        private val ENEMY_HINTS = setOf("petardo", "escupidor", "salamandra", "babosa", "bruto")
    }
}
