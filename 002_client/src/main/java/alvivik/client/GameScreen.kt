/*
 * Runs and draws one local single-player run: each frame it turns keyboard and mouse input into a
 * PlayerInput command, advances the local GameServer, and turns the drained events into sounds,
 * glows, particles, floating numbers and notices. It then draws the world with a ShapeRenderer and
 * the shared SpriteBatch, and lays a scene2d HUD over it. A small State machine decides whether
 * the server advances, whether input is read, what Escape does and which panel fills the
 * full-screen layer (pause, card choice, death, tutorial end or feedback). The HUD widgets are
 * built once in buildHud and refreshed every frame by updateHud, which rebuilds card icons, flask
 * slots, weapon cards and the tutorial panel only when a signature string changes. newRun must run
 * before render or resize, because server and viewport are lateinit and are only set there. Run
 * statistics go out at most once per run, guarded by runClosed.
 */
package alvivik.client

import alvivik.client.Style.Companion.CHAOS
import alvivik.client.Style.Companion.DARK_GRAY
import alvivik.client.Style.Companion.EXPERIENCE
import alvivik.client.Style.Companion.GOLD
import alvivik.client.Style.Companion.GRAY
import alvivik.server.Command
import alvivik.server.GameEvent
import alvivik.server.GameServer
import alvivik.server.Player
import alvivik.server.Tutorial
import alvivik.shared.combat.Affix
import alvivik.shared.combat.Weapon
import alvivik.shared.content.CardDef
import alvivik.shared.ranking.Feedback
import alvivik.shared.ranking.RunStats
import alvivik.shared.ranking.ScoreSubmission
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.GL20.GL_ONE
import com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA
import com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.badlogic.gdx.utils.viewport.FitViewport
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import ktx.app.KtxScreen

/**
 * Pantalla de juego: dibuja el mundo que manda el servidor y el HUD.
 */
class GameScreen(private val game: AlvivikGame) : KtxScreen {

    /**
     * A lightning segment from (x1, y1) to (x2, y2) in world units. health is its remaining
     * lifetime in seconds; render lowers it by delta and drops the bolt at zero, so each bolt
     * shows for about 0.18 s of unpaused time.
     */
    private class Bolt(
        val x1: Float, val y1: Float, val x2: Float, val y2: Float,
        var health: Float = 0.18f,
    )

    /**
     * A fading glow drawn by drawGlows. Its health counts down from duration, and health /
     * duration sets both its alpha and how far it has grown.
     */
    private class Effect(
        val x: Float, val y: Float, val color: Color,
        val size: Float, val duration: Float,
    ) {
        /**
         * Starts equal to duration, so the fade fraction begins at exactly 1.
         */
        var health = duration
    }

    /**
     * PLAYING is the only state that reads movement and firing input. PAUSED, TUTORIAL_END and
     * GIVING_FEEDBACK freeze the server, while CHOOSING and DEAD let it keep advancing behind the
     * overlay.
     */
    private enum class State { PLAYING, PAUSED, DEAD, CHOOSING, TUTORIAL_END, GIVING_FEEDBACK }

    /**
     * Assigned only by newRun; quit checks isInitialized before touching it, because the screen
     * can be closed before any run starts.
     */
    private lateinit var server: GameServer
    private val camera = OrthographicCamera()
    /**
     * Recreated on every newRun with the fixed 40 by 23 world-unit view, and bound to the shared
     * camera.
     */
    private lateinit var viewport: FitViewport
    private val shapes = ShapeRenderer()
    private val colorBlindness = ColorBlindness()
    internal val elements = game.content.elements
    /**
     * Parsed once in the same order as elements, so colors[id] matches the element index used by
     * the chemistry grid.
     */
    private val colors = elements.map { Color.valueOf(it.color) }
    /** Índices de los elementos visibles, en el orden en que se pintan. */
    private val layerOrder = elements.indices.filter { !elements[it].hidden }
        .sortedBy { elements[it].layer }
    /**
     * Indexed the same way as selectedFlask, the player's flask indices, the charges list and the
     * flask HUD arrays.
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
    /**
     * Flask index sent with every PlayerInput. The wheel, the flask keys and updateHud all change
     * it; updateHud moves it to the lowest owned flask when the current one is not owned.
     */
    internal var selectedFlask = 0
    /**
     * Seconds since the screen was created; newRun never resets it. It drives animation frames,
     * pulsing glows and every blink, including while paused, because render adds delta before
     * checking the state.
     */
    private var clock = 0f
    /**
     * Health seen on the previous advancing frame, used by noticeDamage to detect a loss; newRun
     * sets it back to 100.
     */
    private var previousHealth = 100f
    private var state: State = State.PLAYING
    /**
     * Seconds the local player has been dead while still in PLAYING. After 1.2 s the death panel
     * opens; any frame that does not meet that condition sets it back to 0.
     */
    private var deadTime = 0f
    /**
     * Countdown to the next heartbeat sound during frenzy. It is held at 0 outside frenzy, so the
     * first beat plays on the first frenzy frame.
     */
    private var heartbeat = 0f
    /**
     * Camera centre in world units. draw eases it toward the player and clamps it to the world,
     * and drawMinimap and drawArrows read it.
     */
    private var cameraX = 0f
    private var cameraY = 0f
    /**
     * The offered-card list currently on screen. updateChoice compares it by reference, so a
     * freshly built list reopens the panel even when its contents are equal.
     */
    private var offerShown: List<CardDef>? = null
    private val bolts = ArrayList<Bolt>()
    /** Por elemento, sus fotogramas de química. */
    private val chemistrySheets = elements.map { assets.frames("quimica_${it.id}") }
    /** Vértices de un cuadrilátero, reutilizados al dibujar. */
    private val vertices = FloatArray(20)
    /**
     * Shared by world events and by ambience. render sets its factor every advancing frame from
     * the performance settings before anything emits.
     */
    private val particles = Particles(assets.frame("brillo"), skin.getRegion("blanco"))
    /**
     * Corpses left by "muerte" events. Each fades over REMAINS_DURATION, and drawSprites draws
     * them below the living.
     */
    private val remains = ArrayList<Remains>()

    /** Arremetida en curso por criatura. */
    private val lunges = HashMap<Int, Float>()
    /**
     * Burning cells counted by ambience inside the visible rectangle. updateMusic reads this count
     * and visibleElectricity to set the fire and electric music layers.
     */
    private var visibleFire = 0
    private var visibleElectricity = 0
    /** El rectángulo visible del suelo, para no dibujar los decorados lejanos. */
    private var visibleX0 = 0
    /**
     * The four bounds are inclusive cell indices clamped to the grid and written by draw. ambience
     * and checkHints run before draw in render, so they see the previous frame's rectangle, while
     * drawGlows sees the current one.
     */
    private var visibleX1 = 0
    private var visibleY0 = 0
    private var visibleY1 = 0
    /** Ignora el botón pulsado hasta que se suelte. */
    private var awaitRelease = false

    // — Estadísticas de esta partida.
    private var runTime = 0f
    /**
     * Raised once for every "muerte" event and shown on the death panel.
     */
    private var kills = 0
    /** Fusiones acertadas en esta partida. */
    private var runFusions = 0
    /**
     * HUD stage with a 1280 by 720 extend viewport that draws through the game's shared batch, so
     * drawGlows must restore the batch colour and blend mode before the stage draws.
     */
    private val stage = Stage(ExtendViewport(1280f, 720f), game.batch)

    // Refs a los widgets vivos, para actualizarlos sin reconstruir la UI cada fotograma.
    private val healthBar: ProgressBar = ProgressBar(0f, 100f, 0.5f, false, skin, "vida").apply {
        setAnimateDuration(0.15f)
    }
    private val healthText: Label = Label("", skin, "pequena")
    /**
     * Filled with level 1 at construction; updateHud overwrites it with the real level on every
     * frame.
     */
    private val levelText: Label = Label(game.text("hud.level.short", "n" to 1), skin, "pequena")
    /**
     * Range 0..1; updateHud feeds it experience divided by the requirement for the current level.
     */
    private val experienceBar: ProgressBar = ProgressBar(0f, 1f, 0.001f, false, skin, "experiencia").apply {
        setAnimateDuration(0.2f)
    }
    /** Escudo activo, sólo si hay. */
    private val shieldText: Label = Label("", skin, "pequena")
    private val cardIcons: Table = Table()
    /**
     * Last joined card signature; fillIcons runs again only when it differs.
     */
    private var cardsSignature = ""
    /**
     * Filled with chaos progress; updateHud also swaps its style to the frenzy one while frenzy
     * lasts.
     */
    private val chaosBar: ProgressBar = ProgressBar(0f, 1f, 0.001f, false, skin, "caos").apply {
        setAnimateDuration(0.12f)
    }
    /**
     * Shows chaos.window(), a 0..1 fraction.
     */
    private val windowBar: ProgressBar = ProgressBar(0f, 1f, 0.001f, false, skin, "ventana")
    private val multiplierText: Label = Label("x1", skin, "grande")
    private val chaosText: Label = Label(game.text("hud.chaos"), skin, "pequena")
    private val pointsText: Label = Label("0", skin, "grande")
    /** Tarjetas de las dos armas. */
    private val weaponCards = Array(2) { Table(skin) }
    /**
     * Empty so the first updateHud always fills both weapon cards; newRun clears it again for the
     * same reason.
     */
    private var weaponsSignature = ""
    /** Recuadro de cada botella; su carga va en [chargesText] y [chargesBar]. */
    private val flaskSlots = Array(flaskTypes.size) { Table(skin) }
    private val flasksHud = Table()
    /**
     * Starts as "-" rather than empty, because a player with no flasks yields an empty joined
     * signature; with an empty start value the dock would never be cleared on that first
     * comparison.
     */
    private var flasksSignature = "-"
    /**
     * One label per flask type, showing whole charges over the maximum.
     */
    private val chargesText = Array(flaskTypes.size) { Label("", skin, "pequena") }
    /**
     * One bar per flask type, showing progress toward the next charge.
     */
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
    /**
     * Prompt text placed over a nearby altar or ground weapon; updateIndicator sets its text,
     * colour and position every frame.
     */
    private val indicator = Label("", skin).apply {
        setAlignment(Align.center)
        touchable = Touchable.disabled
    }
    /** Capa superpuesta a pantalla completa, oculta al empezar. */
    private val layer = Table().apply {
        setFillParent(true)
        isVisible = false
    }
    /**
     * Non-null only in a tutorial run. While set, stats are never sent, hints are skipped, the
     * pause menu offers skipping instead of restart, and RESTART restarts the tutorial.
     */
    private var tutorial: Tutorial? = null
    /** Panel de la guía; oculto fuera del tutorial. */
    private val tutorialPanel = Table(skin).apply {
        isVisible = false
        touchable = Touchable.disabled
    }
    /** Firma del contenido del panel de la guía, para rehacerlo sólo si cambia. */
    private var tutorialSignature = ""
    /**
     * Title shown while the tutorial is celebrating, read once when celebrating starts so the same
     * text stays for the whole celebration.
     */
    private var wellDoneText = ""
    /**
     * Celebration state from the previous panel rebuild, used to spot the moment it turns on.
     */
    private var wasCelebrating = false
    /** Cartel de pistas, invisible al empezar. */
    private val hintText = Label("", skin).apply {
        setWrap(true)
        setAlignment(Align.center)
        color = Style.GOLD
        color.a = 0f
        touchable = Touchable.disabled
    }
    /**
     * Seconds until checkHints may scan again; each scan sets it to 0.4.
     */
    private var hintClock = 0f
    /**
     * Set by a "frenzy" event and cleared once the frenzy hint is chosen or already seen, so that
     * hint gets first priority.
     */
    private var frenzyPending = false
    /** Estado desde el que se abrió la opinión (al salir se vuelve ahí). */
    private var stateBeforeFeedback: State = State.PLAYING
    /** El panel del menú de muerte en curso, para compararlo y no rehacerlo cada fotograma. */
    private var currentDeathPanel: Table? = null
    /** Si la partida ya está cerrada. */
    private var runClosed = true
    /** Rueda del ratón: cambia la botella seleccionada. */
    private val wheel = object : InputAdapter() {
        // Each notch moves the selection by one and wraps with mod: with 4 flask types, scrolling
        // up from 0 gives (0 - 1).mod(4) = 3. It does not check ownership; updateHud moves an
        // unowned selection to the lowest owned flask. With no flask types it returns false so the
        // event passes on.
        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            if (flaskTypes.isEmpty()) return false
            selectedFlask = (selectedFlask + if (amountY > 0f) 1 else -1).mod(flaskTypes.size)
            return true
        }
    }

    /**
     * Builds the HUD exactly once; later runs only refresh the widget contents and never rebuild
     * the layout.
     */
    init {
        buildHud()
    }

    private val batch get() = game.batch

    private val assets get() = game.assets

    private val skin get() = game.style.skin

    /**
     * A flashes setting of 0.5 or more turns on text blinking, flash overlays on sprites and the
     * additive corpse overlay.
     */
    private val blinking get() = game.settings.flashes >= 0.5f

    private val lowSpec get() = game.settings.lowPerformance

    /**
     * Inicia una partida nueva, con o sin tutorial segun [withTutorial].
     */
    fun newRun(withTutorial: Boolean = false) {
        // Closes the previous run first, so its stats are sent as an abandonment while the old
        // server and runTime are still in place.
        quit()
        // Reopens stat reporting for the new run; sendStats or a short quit will close it again.
        runClosed = false
        currentDeathPanel = null
        // A tutorial server gets the current nanoTime as its seed and the tutorial's fixed size; a
        // normal run uses the server's default local setup.
        server =
            // En el tutorial, la semilla es la hora: cada corrida es distinta.
            if (withTutorial) GameServer.local(System.nanoTime(), Tutorial.WIDTH, Tutorial.HEIGHT)
            else GameServer.local()
        val j = server.connect(LOCAL_PLAYER)
        // Test switch read from a system property: the player gets a one-million health pool and
        // starts full.
        if (System.getProperty("alvivik.inmortal") == "true") {
            j.maxHealth = 1_000_000f; j.health = j.maxHealth
        }
        // The tutorial prepares its own room, and an integer system property can jump straight to
        // a given stage; a normal run generates its room just below instead.
        tutorial = if (withTutorial) {
            Tutorial(server, LOCAL_PLAYER).apply {
                prepare()
                // Prueba interna: arranca en una etapa concreta.
                System.getProperty("alvivik.tutorial.etapa")?.toIntOrNull()
                    ?.let(::jumpTo)
            }
        } else null
        // Sin tutorial, la sala se genera aqui.
        if (!withTutorial) server.world.generateRoom()
        // Forces the tutorial panel to rebuild on the next updateHud even when the new signature
        // matches the old run's.
        tutorialSignature = ""
        // Clears any hint still fading from the last run; otherwise hasActions in checkHints would
        // block new hints until it finished.
        hintText.clearActions(); hintText.color.a = 0f
        frenzyPending = false
        viewport = FitViewport(
            VIEW_WIDTH, VIEW_HEIGHT, camera,
        )
        // Starts the camera on the player so it does not glide over from the previous run's
        // position.
        server.world.players[LOCAL_PLAYER]?.let {
            cameraX = it.x
            cameraY = it.y
        }
        offerShown = null
        bolts.clear()
        // Sized to the current window now, because resize only runs when the window changes; true
        // also centres the camera before draw moves it.
        viewport.update(
            Gdx.graphics.width,
            Gdx.graphics.height, true,
        )
        effects.clear()
        particles.cleanUp()
        remains.clear()
        lunges.clear()
        notices.clearChildren()
        floaters.clearChildren()
        // Resets the baseline for noticeDamage so the first frame of the run does not count as a
        // hit.
        previousHealth = 100f
        selectedFlask = 0
        runTime = 0f
        kills = 0
        runFusions = 0
        // Both signatures are reset so weapon cards and flask slots are rebuilt for the new
        // player.
        weaponsSignature = ""
        flasksSignature = "-"
        // Ends in PLAYING with the layer hidden, and sets awaitRelease so a click that started the
        // run does not also fire.
        resumeGame()
    }

    /** Arma el HUD. */
    private fun buildHud() {
        // The HUD fills the stage in rows: top strip, tutorial panel, notices, an expanding gap,
        // the hint and the bottom dock. floaters, indicator and layer are added after it so they
        // draw on top, with layer last so an overlay covers everything else.
        val hud = Table().apply { setFillParent(true); pad(14f, 18f, 14f, 18f) }
        stage.addActor(hud)

        // Barra de vida.
        val health = Table(skin).apply {
            background = skin.getDrawable("hueco"); pad(8f, 12f, 8f, 12f)
            add(Label(game.text("hud.health"), skin, "pequena")).left().padRight(10f)
            add(healthBar).width(200f)
            add(healthText).width(70f).right().padLeft(8f)
            row()
            add(levelText).left().padRight(10f).padTop(4f)
            add(experienceBar).width(200f).padTop(4f)
            add(shieldText).width(70f).right().padLeft(8f).padTop(4f)
            row()
            add(cardIcons).colspan(3).left().padTop(6f)
        }

        // Zona central del chaos: multiplicador y barras.
        val chaos = Table(skin).apply {
            background = skin.getDrawable("hueco"); pad(6f, 12f, 8f, 12f)
            add(multiplierText).width(84f).left().padRight(6f)
            val bars = Table()
            bars.add(chaosText).left().row()
            bars.add(chaosBar).width(260f).row()
            bars.add(windowBar).width(260f).padTop(4f)
            add(bars)
        }

        // Puntaje.
        val points = Table(skin).apply {
            background = skin.getDrawable("hueco"); pad(6f, 14f, 6f, 14f)
            add(Label(game.text("hud.points"), skin, "pequena")).right().row()
            add(pointsText).right()
        }

        // Franja superior: vida y puntaje con ancho fijo en las esquinas,
        // el chaos al centro.
        val up = Table()
        // Health and points get the same fixed 360 width, so the expanding chaos block stays
        // centred however wide their texts are.
        up.add(health).left().top().width(360f)
        up.add(chaos).expandX().top()
        up.add(points).right().top().width(360f)

        // Slots de arma, pegados a la izquierda del dock.
        val weapons = Table()
        // Both weapon cards share one fixed size, so switching the active slot never moves the
        // layout.
        weaponCards.forEach { weapons.add(it).width(WEAPON_CARD_WIDTH).height(WEAPON_CARD_HEIGHT).left().bottom().padRight(10f) }

        // Slots de frasco: icono, nombre, cargas y barra.
        flaskTypes.forEachIndexed { i, l ->
            flaskSlots[i].let { slot ->
                slot.pad(6f, 10f, 6f, 10f)
                // Falls back to a plain square in the flask's colour when no icon frame exists.
                val icon = iconImage(l.id) ?: Image(skin.newDrawable("blanco", color(l.color)))
                slot.add(icon).size(20f).padRight(6f)
                // The leading number is i + 1, matching the FLASK_1 to FLASK_4 actions that
                // readInput maps to indices 0 to 3.
                slot.add(Label("${i + 1} ${l.name}", skin, "pequena")).left().row()
                slot.add(chargesText[i]).colspan(2).left().row()
                slot.add(chargesBar[i]).colspan(2).width(84f).padTop(2f)
            }
        }
        // Dock de abajo: armas a la izquierda, frascos a la derecha.
        val down = Table()
        down.add(weapons).left().bottom()
        down.add().expandX()
        // Left empty here; updateHud fills it with the slots of owned flasks only.
        down.add(flasksHud).right().bottom()

        hud.add(up).growX().row()
        hud.add(tutorialPanel).top().padTop(10f).row()
        // Noticias bajo la franja superior.
        hud.add(notices.top()).top().padTop(24f).height(NOTICES_HEIGHT).row()
        // An empty expanding row pushes the hint and the dock to the bottom of the screen.
        hud.add().expand().row()
        hud.add(hintText).width(720f).height(HINT_HEIGHT).padBottom(12f).row()
        hud.add(down).growX()

        stage.addActor(floaters)
        stage.addActor(indicator)
        stage.addActor(layer)
    }

    /**
     * Does nothing without a local player, so the HUD keeps its last values.
     */
    private fun updateHud() {
        val j = localPlayer() ?: return
        // The bar's maximum follows max health, and the range is only reset when it actually
        // differs.
        if (healthBar.maxValue != j.maxHealth) healthBar.setRange(0f, j.maxHealth)
        healthBar.value = j.health.coerceAtLeast(0f)
        healthText.setText("${j.health.coerceAtLeast(0f).toInt()}/${j.maxHealth.toInt()}")
        levelText.setText(game.text("hud.level.short", "n" to j.level))
        // With 30 experience and 60 required for the current level, the bar shows 0.5.
        experienceBar.value = j.experience / server.progression.required(j.level)
        // The shield line appears only once an upgrade gives a positive maximum shield; it turns
        // grey while the shield is at 0.
        shieldText.setText(
            if (j.upgrades.maxShield > 0) game.text("hud.shield", "n" to j.shield) else "",
        )
        shieldText.color = if (j.shield > 0) Style.EXPERIENCE else Style.DARK_GRAY
        // Los iconos se vuelven a armar solo cuando la mano cambia.
        val cardsSig = j.cards.entries.joinToString { "${it.key}=${it.value}" }
        // The signature joins each card id with its count, for example "a=2, b=1", so gaining a
        // copy also rebuilds the icons.
        if (cardsSig != cardsSignature) { cardsSignature = cardsSig; fillIcons(j) }

        val c = server.world.chaos
        val m = c.multiplier
        multiplierText.setText("x$m")
        multiplierText.color = tierColor(m, c.inFrenzy)
        // En desborde, la barra cambia de estilo y el texto parpadea.
        chaosBar.style = skin.get(
            if (c.inFrenzy) "desbordamiento" else "caos", ProgressBar.ProgressBarStyle::class.java,
        )
        // The bar stays empty while chaos is disabled, whatever its progress is.
        chaosBar.value = if (c.enabled) c.progress() else 0f
        windowBar.value = c.window()
        chaosText.setText(if (c.inFrenzy) game.text("hud.frenzy") else game.text("hud.chaos"))
        // During frenzy with blinking on, (clock * 6).toInt() % 2 switches every 1/6 s, giving
        // three on-off cycles per second.
        chaosText.color =
            if (c.inFrenzy && blinking && (clock * 6f).toInt() % 2 == 0) Style.OVERFLOW else Style.GRAY
        // Formatted with the default locale's grouping, then commas become dots: in a locale that
        // groups with commas, 1234567 shows as "1.234.567".
        pointsText.setText(String.format("%,d", c.score).replace(',', '.'))

        // Los slots de frasco solo se rearman cuando cambia el conjunto; el
        // seleccionado pasa al menor si ya no esta.
        val flasksSig = j.flasks.sorted().joinToString()
        // The signature is the sorted index list, for example "0, 2"; only a change in owned
        // flasks rebuilds the dock, in ascending index order.
        if (flasksSig != flasksSignature) {
            flasksSignature = flasksSig
            flasksHud.clearChildren()
            j.flasks.sorted().forEach { i ->
                flasksHud.add(flaskSlots[i]).bottom().padLeft(8f)
            }
        }
        // An unowned selection moves to the lowest owned index; with no flasks owned, minOrNull is
        // null and the selection stays.
        if (selectedFlask !in j.flasks) j.flasks.minOrNull()?.let { selectedFlask = it }
        flaskTypes.forEachIndexed { i, l ->
            val charges = j.charges.getOrElse(i) { 0f }
            // A charges list shorter than flaskTypes counts the missing entries as 0.
            chargesText[i].setText("${charges.toInt()}/${l.charges}")
            chargesText[i].color = if (charges >= 1f) Color.WHITE else Style.DARK_GRAY
            // The bar shows the fraction toward the next charge and is full at the cap: 1.4 of 3
            // charges shows "1/3" and 0.4, while 3 of 3 shows 1.
            chargesBar[i].value = if (charges >= l.charges) 1f else charges - charges.toInt()
            flaskSlots[i].background = skin.getDrawable(if (i == selectedFlask) "hueco-activo" else "hueco")
        }

        // Los dos slots de arma, con el equipado resaltado. Solo se rearman
        // cuando algo cambio, no cada cuadro.
        val signature = "${j.activeSlot}|${j.weapons.joinToString { "$it" }}"
        // The signature joins the active slot with each weapon's string form; the cards are
        // rebuilt only when it changes.
        if (signature != weaponsSignature) {
            weaponsSignature = signature
            // Reads j.weapons[0] and j.weapons[1], so the player must always have two weapon
            // slots, either of which may be null.
            repeat(2) { slot ->
                fillWeaponCard(weaponCards[slot], j.weapons[slot], slot == j.activeSlot, slot)
            }
        }
        updateIndicator(j)
        updateTutorial()
    }

    /** Row of owned card icons: picture or initials on a darkened rarity background, count in gold. */
    private fun fillIcons(j: Player) {
        cardIcons.clearChildren()
        val byId = game.content.cards.associateBy { it.id }
        // Each icon's background is the rarity colour darkened to 45 percent, with alpha kept at
        // 1.
        j.cards.entries.forEachIndexed { i, (id, times) ->
            val c = byId[id] ?: return@forEachIndexed
            val icon = Table(skin).apply {
                background = skin.newDrawable(
                    "blanco", Style.rarityColor(c.rarity).cpy().mul(0.45f, 0.45f, 0.45f, 1f)
                )
            }
            val drawing = iconImage(c.icon)
            if (drawing != null) icon.add(drawing).size(20f) else {
                // Initials come from the first two words longer than two characters: "Bala de
                // fuego" drops "de" and gives "BF". With no such word, the first two characters of
                // the name are used.
                val initial = c.name.split(' ').filter { it.length > 2 }.take(2)
                    .joinToString("") { it.first().toString() }.uppercase()
                icon.add(Label(initial.ifEmpty { c.name.take(2) }, skin, "pequena").apply { color = Color.WHITE })
            }
            // The count is shown only for stacked cards, so a single copy has no number.
            if (times > 1) icon.add(Label(times.toString(), skin, "pequena").apply { color = Style.GOLD }).padLeft(2f)
            cardIcons.add(icon).height(26f).minWidth(26f).padRight(4f)
            // i % 9 == 8 ends a row after the 9th, 18th and every later ninth entry.
            if (i % 9 == 8) cardIcons.row()
        }
    }

    /**
     * Percentage stats are multiplied by 100 and truncated, so 0.25 shows as 25; projectiles show
     * a plain count; an unknown stat falls back to a raw "+N % stat" string.
     */
    private fun affixText(a: Affix): String = when (a.def.stat) {
        "dano" -> game.text("hud.affix.damage", "n" to (a.amount * 100).toInt())
        "proyectiles" -> game.text("hud.affix.projectiles", "n" to a.amount.toInt())
        "tamano" -> game.text("hud.affix.size", "n" to (a.amount * 100).toInt())
        "precision" -> game.text("hud.affix.precision", "n" to (a.amount * 100).toInt())
        else -> "+${(a.amount * 100).toInt()} % ${a.def.stat}"
    }

    /** Icon image for card icon [id], or null when there is no such frame. */
    private fun iconImage(id: String): Image? {
        // Returns null when no frame named after the icon id exists, letting callers draw a
        // fallback.
        val region = assets.frame("icono_$id") ?: return null
        return Image(region)
    }

    // --- level-up cards / Chests -------------------------------------------

    /** Card choice panel: a title and one button per offered card, coloured by rarity. */
    private fun cardsPanel(j: Player) = Table(skin).apply {
        // Flask choice: no flask yet and every offered card carries one.
        val choosingFlask = j.flasks.isEmpty() && j.offeredCards.isNotEmpty() &&
            j.offeredCards.all { it.flask.isNotEmpty() }
        // Banishing outranks the flask choice, and both outrank the ordinary level-up title.
        val title = when {
            j.banishing -> game.text("nivel.desterrar")
            choosingFlask -> game.text("nivel.frasco")
            else -> game.text("nivel.titulo", "n" to j.level)
        }
        // The title spans one column per offered card, so it stays centred over the row of
        // buttons.
        add(game.label(title, "grande").apply {
            color = if (j.banishing) Style.RED else Style.GOLD
        }).colspan(j.offeredCards.size).padBottom(24f).row()
        j.offeredCards.forEachIndexed { i, c ->
            val color = Style.rarityColor(c.rarity)
            // Card i gets the label i + 1, matching the NUM_1 + i key read in updateChoice; a
            // click and a key press both end in chooseCard(i).
            add(Button(skin.get(TextButton.TextButtonStyle::class.java)).apply {
                // A Button built from a style has no skin of its own for the labels below.
                setSkin(this@GameScreen.skin)
                pad(16f, 18f, 14f, 18f).top()
                add(Label("${i + 1}", skin, "pequena").apply { setColor(Style.GRAY) }).left().expandX()
                add(Label(game.text(Style.rarityName(c.rarity)) +
                    if (c.wildcard) " · ${game.text("hud.card.wildcard")}" else "",
                    skin, "pequena").apply { setColor(color) }).right().row()
                add(iconImage(c.icon) ?: Actor()).colspan(2).size(64f).padTop(8f).row()
                // Name wraps, centred, in a fixed-height cell.
                add(Label(c.name, skin, "grande").apply {
                    setColor(color)
                    setWrap(true)
                    setAlignment(Align.center)
                }).colspan(2).width(LEVEL_CARD_TEXT_WIDTH).height(LEVEL_CARD_NAME_HEIGHT).padTop(8f).row()
                // Descriptions that wrap taller than 150 px in the default font use the small font.
                val typeface = skin.get(Label.LabelStyle::class.java).font
                // The description is laid out wrapped at 240 px in the default label font; a
                // height over 150 px switches it to the small style.
                val isLong = GlyphLayout(typeface, c.description, Color.WHITE, LEVEL_CARD_TEXT_WIDTH, Align.center, true).height > LEVEL_CARD_DESCRIPTION_HEIGHT
                add(Label(c.description, skin, if (isLong) "pequena" else "default").apply {
                    setColor(Color.WHITE)
                    setWrap(true)
                    setAlignment(Align.top)
                }).colspan(2).width(LEVEL_CARD_TEXT_WIDTH).expandY().fillY().padTop(10f).row()
                // Cards the player does not own count as 0 copies.
                val have = j.cards[c.id] ?: 0
                // Footer: wildcards are single use, stackable cards show owned over maximum, and
                // other cards leave it empty.
                add(Label(when {
                    c.wildcard -> game.text("hud.card.singleUse")
                    c.maximum > 1 -> game.text("hud.card.owned", "n" to have, "max" to c.maximum)
                    else -> ""
                }, skin, "pequena").apply { setColor(Style.GRAY) }).colspan(2).padTop(8f)
                onChange { chooseCard(i) }
            }).width(LEVEL_CARD_WIDTH).height(LEVEL_CARD_HEIGHT).pad(10f)
        }
    }

    /**
     * Only plays a sound and sends the command; the panel closes in updateChoice once the server
     * empties the offer.
     */
    private fun chooseCard(i: Int) {
        assets.playSound("boton", 1f, gapMs = 0L)
        server.send(Command.ChooseCard(LOCAL_PLAYER, i))
    }

    // --- HUD -----------------------------------------------------------------

    /** Weapon card: name in the rarity color + rarity tag, sprite + geometry/affixes in lines. */
    private fun fillWeaponCard(t: Table, weapon: Weapon?, activeSlot: Boolean, n: Int) {
        // The card is rebuilt whole each time: background frame, header, name row and two detail
        // lines.
        t.clearChildren()
        // A missing weapon passes an empty rarity to the frame, and the active slot gets the
        // highlighted frame.
        t.background = game.style.rarityFrame(weapon?.rarity ?: "", activeSlot)
        t.pad(6f, 12f, 6f, 12f).top().left()
        // The inactive card is drawn at 80 percent alpha.
        t.color.a = if (activeSlot) 1f else 0.8f

        val k = game.settings.controls
        // The inactive card shows the previous and next weapon keys so the player can see how to
        // switch.
        val cambiar = "${keyLabel(game, k.keyCode(InputAction.PREVIOUS_WEAPON))} / " +
            keyLabel(game, k.keyCode(InputAction.NEXT_WEAPON))
        t.add(Label(
            if (activeSlot) game.text("hud.weapon.inHand", "n" to (n + 1))
            else game.text("hud.weapon.slot", "n" to (n + 1), "keys" to cambiar),
            skin, "pequena")).left().expandX()
        // An empty slot shows only the header and a grey centred notice.
        if (weapon == null) {
            t.row()
            t.add(Label(game.text("hud.weapon.empty"), skin).apply { color = Style.DARK_GRAY })
                .colspan(2).expand().center()
            return
        }
        // An empty rarity marks a unique weapon, tinted white and labelled unique instead of a
        // rarity name.
        val tone = if (weapon.rarity.isEmpty()) Color.WHITE else Style.rarityColor(weapon.rarity)
        t.add(Label(
            if (weapon.rarity.isEmpty()) game.text("hud.weapon.unique") else game.text(Style.rarityName(weapon.rarity)),
            skin, "pequena"
        ).apply { color = tone }).right().row()

        val row = Table()
        val sprite = assets.frame("arma")
        if (sprite != null) {
            // The sprite takes the projectile colour, mixed 55 percent toward white.
            row.add(Image(sprite).apply { color = color(weapon.projectile.color).cpy().lerp(Color.WHITE, 0.55f) })
                .size(WEAPON_CARD_SPRITE).padRight(8f)
        }
        // 276 is the card's inner width (300 minus 12 + 12 padding); a sprite takes 34 plus 8
        // padding, leaving 234 px for the name.
        val nameWidth = 276f - if (sprite != null) 42f else 0f
        // The name is cut to fit two wrapped lines at that width.
        row.add(Label(truncate(weapon.name, "default", nameWidth, 2), skin).apply {
            setColor(tone)
            setWrap(true)
        }).width(nameWidth).height(WEAPON_CARD_NAME_HEIGHT).left()
        t.add(row).colspan(2).left().padTop(2f).row()

        // Geometry and effects of the weapon in small print (one line with ellipsis).
        val geometry = listOf(weapon.trigger.name, weapon.projectile.name) +
            weapon.elements.map { it.name } + weapon.modifiers.map { it.name }
        // Trigger, projectile, elements and modifiers share one ellipsised line, tinted with the
        // projectile colour mixed 40 percent toward white.
        t.add(Label(geometry.joinToString(" · "), skin, "pequena").apply {
            setEllipsis(true)
            color = color(weapon.projectile.color).cpy().lerp(Color.WHITE, 0.4f)
        }).colspan(2).width(276f).left().row()
        // Affixes go on a second ellipsised line in gold, two spaces apart.
        t.add(Label(weapon.affixes.joinToString("  ") { affixText(it) }, skin, "pequena").apply {
            setEllipsis(true)
            color = Style.GOLD
        }).colspan(2).width(276f).left()
    }

    /** Truncates [text] with "…" so that it takes up to [lines] at [width] px in the style [style]. */
    private fun truncate(text: String, style: String, width: Float, lines: Int): String {
        // A text fits when its wrapped height is at most capHeight * lines * 1.3 in the given
        // style's font.
        val typeface = skin.get(style, Label.LabelStyle::class.java).font
        val measure = GlyphLayout()
        // Reuses one GlyphLayout for every measurement in this call.
        fun fits(t: String): Boolean {
            measure.setText(typeface, t, Color.WHITE, width, Align.left, true)
            return measure.height <= typeface.capHeight * lines * 1.3f
        }
        if (fits(text)) return text
        var t = text
        // Drops one character at a time and re-measures each candidate with the ellipsis added, so
        // the cost grows with the text's length. Stopping at one character means the result is
        // never shorter than one character plus the ellipsis.
        while (t.length > 1 && !fits(t.trimEnd() + "…")) t = t.dropLast(1)
        return t.trimEnd() + "…"
    }

    /**
     * An altar within 1.8 units outranks the nearest ground weapon within 1.3; the squared
     * distances are compared against 3.24 and 1.69.
     */
    private fun updateIndicator(j: Player) {
        val w = server.world
        val altar = w.altars.firstOrNull { j.distance2(it.x, it.y) < 1.8f * 1.8f }
        val c = w.groundWeapons.minByOrNull { j.distance2(it.x, it.y) }?.takeIf { j.distance2(it.x, it.y) < 1.3f * 1.3f }
        val text: String
        val ready: Boolean
        val cx: Float
        val cy: Float
        when {
            // The prompt is hidden whenever the game is not in PLAYING or the player is dead.
            state != State.PLAYING || !j.alive -> { text = ""; ready = false; cx = 0f; cy = 0f }
            altar != null -> {
                // An altar is ready only when both weapon slots are filled; otherwise it shows the
                // "needs two" text in grey.
                ready = j.weapons.all { it != null }
                text = if (ready) game.text("hud.altar.fuse") else game.text("hud.altar.needTwo")
                cx = altar.x; cy = altar.y + 1.3f
            }
            c != null -> {
                ready = true; text = game.text("hud.weapon.pickUp", "name" to c.weapon.name)
                cx = c.x; cy = c.y + 0.9f
            }
            else -> { text = ""; ready = false; cx = 0f; cy = 0f }
        }
        indicator.isVisible = text.isNotEmpty()
        // Nothing more is done when there is no prompt.
        if (text.isEmpty()) return

        indicator.setText(text)
        indicator.setColor(if (ready) Style.GOLD else Style.GRAY)
        // Uses mouse as a scratch vector; readInput sets it again from the real pointer before it
        // is sent.
        mouse.set(cx, cy)
        viewport.project(mouse)
        // viewport.project gives a bottom-left origin, while screenToStageCoordinates expects a
        // top-left one, so y is flipped first.
        mouse.y = Gdx.graphics.height - mouse.y
        stage.screenToStageCoordinates(mouse)
        indicator.pack()
        // The label is centred on the anchor and bobs by 3 px with sin(clock * 4).
        indicator.setPosition(mouse.x - indicator.width / 2f, mouse.y + MathUtils.sin(clock * 4f) * 3f)
    }

    /**
     * The newest notice goes at index 0, and at most four are kept. A label fades in over 0.15 s,
     * holds for the given duration (default 2.2 s when big, 1.8 s otherwise) and fades out over
     * 0.5 s. Faded labels stay in the group, still taking space, until the group is cleared or
     * they are pushed out.
     */
    private fun notify(text: String, color: Color, big: Boolean = false, style: String? = null, duration: Float? = null) {
        val l = Label(text, skin, style ?: if (big) "grande" else "default")
        l.color = color
        l.color.a = 0f
        // Once every notice has faded out, drop the old ones before adding the new one
        if (notices.children.all { it.color.a == 0f && !it.hasActions() }) notices.clearChildren()
        // The group is emptied only when every child has faded to alpha 0 and finished its
        // actions, so live notices are never cut short.
        l.addAction(
            Actions.sequence(
                Actions.fadeIn(0.15f),
                Actions.delay(duration ?: if (big) 2.2f else 1.8f),
                Actions.fadeOut(0.5f),
            ),
        )
        notices.addActorAt(0, l)
        // Trims the oldest notices from the end until four remain.
        while (notices.children.size > 4) notices.removeActorAt(notices.children.size - 1, false)
    }

    /**
     * Skipped when floating numbers are off or more than 30 are alive. The label rises 36 stage
     * units over 0.9 s, fades during the second half and removes itself.
     */
    private fun floater(text: String, x: Float, y: Float, color: Color) {
        if (!game.settings.floatingNumbers || floaters.children.size > 30) return
        mouse.set(x, y)
        viewport.project(mouse)
        mouse.y = Gdx.graphics.height - mouse.y
        stage.screenToStageCoordinates(mouse)
        val l = Label(text, skin, "pequena")
        l.color = color
        l.pack()
        l.setPosition(mouse.x - l.width / 2f, mouse.y + 10f)
        l.addAction(
            Actions.parallel(
                Actions.moveBy(0f, 36f, 0.9f, Interpolation.pow2Out),
                Actions.sequence(Actions.delay(0.45f), Actions.fadeOut(0.45f), Actions.removeActor()),
            ),
        )
        floaters.addActor(l)
    }

    /**
     * During frenzy, with blinking on, it switches between white and OVERFLOW every 1/8 s.
     * Otherwise the multiplier picks a tier: 1 or less is white, 2 to 3 gold, 4 to 5 EXPLOSION,
     * and 6 or more CHAOS.
     */
    private fun tierColor(m: Int, frenzy: Boolean) =
        if (frenzy) if (blinking && (clock * 8f).toInt() % 2 != 0) Color.WHITE else Style.OVERFLOW
        else when {
            m <= 1 -> Color.WHITE
            m <= 3 -> Style.GOLD
            m <= 5 -> EXPLOSION
            else -> Style.CHAOS
        }

    /**
     * Hides the crosshair so the cursor can reach the pause buttons.
     */
    private fun pauseGame() {
        state = State.PAUSED
        game.useCrosshair(false)
        showLayer(pausePanel())
    }

    /**
     * awaitRelease stops a held left button from the click that closed the overlay turning into
     * firing.
     */
    private fun resumeGame() {
        state = State.PLAYING
        layer.isVisible = false
        layer.clearChildren()
        awaitRelease = true
        game.useCrosshair(true)
    }

    /**
     * The veil background covers the whole screen. The panel fades in while scaling from 0.96 to 1
     * over 0.18 s; isTransform is needed for a Table to apply its scale when drawn.
     */
    private fun showLayer(panel: Table) {
        layer.clearChildren()
        layer.background = skin.newDrawable("blanco", VEIL)
        layer.add(panel)
        layer.isVisible = true
        panel.apply {
            isTransform = true
            setOrigin(Align.center)
            color.a = 0f
            setScale(0.96f)
            addAction(Actions.parallel(Actions.fadeIn(0.18f), Actions.scaleTo(1f, 1f, 0.18f, Interpolation.pow2Out)))
        }
    }

    /**
     * Rebuilt each time it is shown, so the key labels and the card list are current.
     */
    private fun pausePanel(): Table = Table(skin).apply {
        // Reads the key label for one action from the current controls.
        fun keyText(k: Controls, a: InputAction): String = keyLabel(game, k.keyCode(a))

        background = skin.getDrawable("panel")
        pad(28f, 48f, 28f, 48f)
        add(game.label(game.text("pausa.titulo"), "grande")).padBottom(20f).row()
        // These defaults apply to every cell added after this line, giving the buttons one size.
        defaults().width(300f).height(50f).padBottom(10f)
        add(game.button(game.text("pausa.continuar")) { resumeGame() }).row()
        // In a tutorial, skipping marks the tutorial as seen and starts a normal run; otherwise
        // the button restarts a normal run.
        if (tutorial != null)
            add(game.button(game.text("tutorial.saltar")) {
                game.settings.tutorialSeen = true
                newRun()
            }).row()
        else
            add(game.button(game.text("pausa.reiniciar")) { newRun() }).row()
        add(game.button(game.text("pausa.opciones")) {
            // The options panel's back action builds a fresh pause panel instead of reusing this
            // one.
            showLayer(game.optionsPanel { showLayer(pausePanel()) })
        }).row()
        // The feedback button shows the feedback key so the shortcut can be found.
        add(game.button(game.text("hud.pause.feedback", "key" to keyLabel(game, game.settings.controls.keyCode(InputAction.FEEDBACK)))) { openFeedback() }).row()
        add(game.button(game.text("pausa.menu")) { exitToMenu() }).row()
        val k = game.settings.controls
        add(
            game.label(
                game.text(
                    "hud.pause.controls",
                    "move" to listOf(InputAction.UP, InputAction.LEFT, InputAction.DOWN, InputAction.RIGHT).joinToString("") { keyText(k, it) },
                    "dodge" to keyText(k, InputAction.DODGE),
                    "kick" to keyText(k, InputAction.KICK),
                    "interact" to keyText(k, InputAction.INTERACT),
                    "previous" to keyText(k, InputAction.PREVIOUS_WEAPON),
                    "next" to keyText(k, InputAction.NEXT_WEAPON),
                ),
                "pequena",
            ).also { it.setAlignment(Align.center) },
        ).width(560f).height(60f).padTop(16f).row()
        val j = localPlayer()
        // The owned-card list appears only when the player has at least one card.
        if (j != null && j.cards.isNotEmpty()) {
            val defs = game.content.cards.associateBy { it.id }
            val scroll = Table(skin).apply {
                defaults().left().padBottom(4f)
                for ((id, n) in j.cards) {
                    val c = defs[id] ?: continue
                    add(Label(c.name + if (n > 1) "  x$n" else "", skin, "pequena").apply { color = Style.rarityColor(c.rarity) }).width(190f)
                    add(Label(c.description, skin, "pequena").apply { setWrap(true) }).width(360f).row()
                }
            }
            add(game.label(game.text("hud.pause.cards", "n" to j.level), "pequena")).padTop(10f).row()
            // Horizontal scrolling is disabled and vertical scrolling kept, inside a fixed
            // 140-unit-high box.
            add(ScrollPane(scroll, skin).apply { setScrollingDisabled(true, false) }).width(560f).height(140f).padTop(6f)
        }
    }

    /** A row of the death panel's breakdown: name left, value right. */
    private fun deathPanelItem(t: Table, name: String, value: String) {
        // Name and value share one row; the value is gold and right-aligned.
        t.add(game.label(name)).left().padRight(40f)
        t.add(game.label(value).apply { color = Style.GOLD }).right().row()
    }

    // Panel de muerte: copy alto + desglose de la run + envío al ranking en el momento.
    private fun deathPanel(j: Player): Table {
        // Building the panel has side effects: it sends the run stats, stores the record and
        // submits the score to the ranking. render calls it once when the player dies and keeps
        // the result in currentDeathPanel, so returning from feedback reuses it and nothing is
        // sent twice.
        val t = Table(skin)
        t.background = skin.getDrawable("panel")
        t.pad(30f, 56f, 30f, 56f)

        t.add(game.label(game.text("muerte.titulo"), "titulo").apply { color = Style.RED }).colspan(2).row()
        // An empty cause falls back to "misterio". A cause with its own text key uses that key;
        // any other cause goes into the generic sentence.
        val causa = j.cause.ifEmpty { "misterio" }
        val clave = "muerte.causa.$causa"
        t.add(game.label(if (game.texts.has(clave)) game.text(clave, causa) else game.text("muerte.causa", "causa" to causa))).colspan(2).row()
        t.add(game.label(game.text("muerte.frase"), "pequena").apply { color = Style.GRAY })
            .colspan(2).padTop(4f).padBottom(22f).row()

        // Desglose de la run.
        val segundos = runTime.toInt()
        // The breakdown reads the server's chaos state, which keeps the score and the best
        // multiplier.
        val combo = server.world.chaos
        deathPanelItem(t, game.text("hud.death.score"), "%,d".format(combo.score).replace(',', '.'))
        deathPanelItem(t, game.text("hud.death.bestCombo"), "x${combo.bestMultiplier}")
        deathPanelItem(t, game.text("hud.death.level"), "${j.level}")
        // Seconds become minutes and two-digit seconds: 125 s shows as "2:05".
        deathPanelItem(t, game.text("hud.death.time"), "%d:%02d".format(segundos / 60, segundos % 60))
        deathPanelItem(t, game.text("hud.death.kills"), "$kills")
        deathPanelItem(t, game.text("hud.death.fusions"), "$runFusions")
        // Las stats de la run se mandan al morir, para todas las muertes — no solo a las records.
        sendStats(j.cause)
        // recordRun is evaluated first, so the result is always stored, but the record banner
        // needs a positive score as well; otherwise the stored best score is shown.
        if (game.settings.recordRun(combo.score, j.level, combo.bestMultiplier) && combo.score > 0) {
            t.add(game.label(game.text("muerte.record"), "grande").apply { color = Style.GOLD })
                .colspan(2).padTop(12f).row()
        } else {
            t.add(game.label(game.text("hud.death.record", "score" to pointsFormat(game.settings.recordScore)), "pequena"))
                .colspan(2).padTop(12f).row()
        }

        // Ranking público: el run se envía solo.
        val estado = game.label("", "pequena")
        t.add(estado).colspan(2).padTop(4f).row()
        // A score goes to the public ranking only when the ranking is available and the score is
        // positive. The status label first says "sending", then shows the global position on
        // success or goes blank on failure.
        if (game.ranking.isAvailable && combo.score > 0) {
            estado.setText(game.text("hud.death.sending"))
            // The submission carries name, score, level, best multiplier, whole seconds, seed and
            // full version.
            val envio = ScoreSubmission(
                game.settings.playerName, combo.score, j.level, combo.bestMultiplier,
                runTime.toInt(), server.seed, Version.full,
            )
            game.ranking.send(envio) { resultado ->
                estado.setText(
                    resultado.fold(
                        onSuccess = { game.text("hud.death.globalRank", "rank" to it.position) },
                        onFailure = { "" },
                    )
                )
            }
        }

        // Retry starts a new normal run; menu closes the run and leaves the screen.
        val botones = Table()
        botones.defaults().width(220f).height(50f).pad(6f)
        botones.add(game.button(game.text("muerte.reintentar")) { newRun() })
        botones.add(game.button(game.text("muerte.menu")) { exitToMenu() })
        t.add(botones).colspan(2).padTop(26f).row()

        // Seed + versión al pie.
        t.add(game.label(game.text("hud.death.seed", "version" to Version.visible, "seed" to server.seed), "pequena").apply { color = Style.DARK_GRAY })
            .colspan(2).padTop(14f)
        // The seed and visible version are at the bottom so a run can be reported and reproduced.
        return t
    }

    /** Abre "dile al jefe" sobre la capa actual. */
    private fun openFeedback() {
        // Does nothing while feedback is already open or a card choice is pending, so the card
        // offer cannot be hidden.
        if (state == State.GIVING_FEEDBACK || state == State.CHOOSING) return
        // Remembers where feedback was opened from, so closeFeedback can return there.
        stateBeforeFeedback = state
        state = State.GIVING_FEEDBACK
        game.useCrosshair(false)   // sobre el formulario hay que ver el cursor
        val j = localPlayer()
        val c = server.world.chaos
        // The feedback context: full version, an empty text, whole seconds played, the level (0
        // without a player), best multiplier, the weapon name cut to 80 characters, seed and
        // whether this is a tutorial.
        val contexto = Feedback(
            Version.full,
            "",
            runTime.toInt(),
            j?.level ?: 0,
            c.bestMultiplier,
            j?.weapon?.name.orEmpty().take(80),
            server.seed,
            tutorial != null,
        )
        // closeFeedback is passed as the panel's exit callback.
        showLayer(game.feedbackPanel(contexto, ::closeFeedback))
    }

    /** Vuelve a la capa desde donde se abrió el buzón. */
    internal fun closeFeedback() {
        // Takes focus from the text field, because render ignores the feedback key while a
        // TextField has focus.
        stage.setKeyboardFocus(null)
        when (stateBeforeFeedback) {
            // Death reuses the stored panel, so no stats or ranking submission are sent again.
            State.DEAD -> { state = State.DEAD; currentDeathPanel?.let(::showLayer) }
            // The tutorial-end panel is rebuilt, since it holds no state of its own.
            State.TUTORIAL_END -> { state = State.TUTORIAL_END; showLayer(tutorialEndPanel()) }
            else -> pauseGame()
        }
    }

    private fun exitToMenu() {
        // quit runs first, so an abandoned run is reported before the menu takes over.
        quit()
        game.goToMenu()
    }

    /**
     * Cierra la run al salir. En el tutorial no se mandan stats.
     *
     * Una run de menos de 20s se marca cerrada sin mandar nada; si no, se manda
     * como "abandono".
     */
    private fun quit() {
        // Does nothing before the first run, for a run already closed, or in a tutorial.
        if (!::server.isInitialized || runClosed || tutorial != null) return
        // Runs shorter than 20 seconds are closed without sending anything.
        if (runTime < 20f) { runClosed = true; return }
        sendStats("abandono")
    }

    /**
     * Stats de la run al servidor del ranking, una sola vez por run. Todo lo que
     * cuesta construir (mapa de cartas, recetas) queda dentro del gate: sin stats
     * o sin ranking no se paga coste alguno.
     */
    private fun sendStats(cause: String) {
        // Reports at most once per run, and never for a tutorial.
        if (runClosed || tutorial != null) return
        // The run is marked closed before the settings check, so turning stats off still closes
        // it.
        runClosed = true   // ya consumido: no se manda dos veces
        // Only an explicit true in the stats setting sends anything, and only while the ranking is
        // available.
        if (game.settings.stats != true || !game.ranking.isAvailable) return
        val j = localPlayer() ?: return
        val mundo = server.world
        // Solo recetas de este contenido.
        val recetas = game.content.fusions.map { it.name }.toSet()
        val combo = mundo.chaos
        // The cause is cut to 60 characters with "misterio" for an empty one, and the card map is
        // copied into a LinkedHashMap with its order kept.
        game.ranking.stats(
            RunStats(
                game.settings.installation,
                Version.full,
                cause.ifEmpty { "misterio" }.take(60),
                runTime.toInt(),
                j.level,
                LinkedHashMap(j.cards),
                mundo.compendium.filter { it in recetas },
                combo.bestMultiplier,
                combo.score,
            )
        )
    }

    /**
     * Placeholder pairs shared by tutorial and hint texts. Movement keys are read in the order up,
     * left, down, right and joined with no separator when every label is one character; if any
     * label is longer, they are joined with " / ".
     */
    private fun keys(): Array<Pair<String, Any>> = run {
        val k = game.settings.controls
        val mover = listOf(InputAction.UP, InputAction.LEFT, InputAction.DOWN, InputAction.RIGHT)
            .map { keyLabel(game, k.keyCode(it)) }
            .let { if (it.all { tecla -> tecla.length == 1 }) it.joinToString("") else it.joinToString(" / ") }
        arrayOf(
            "mover" to mover,
            "rodar" to keyLabel(game, k.keyCode(InputAction.DODGE)),
            "patada" to keyLabel(game, k.keyCode(InputAction.KICK)),
            "interactuar" to keyLabel(game, k.keyCode(InputAction.INTERACT)),
            "anterior" to keyLabel(game, k.keyCode(InputAction.PREVIOUS_WEAPON)),
            "siguiente" to keyLabel(game, k.keyCode(InputAction.NEXT_WEAPON)),
            "opinar" to keyLabel(game, k.keyCode(InputAction.FEEDBACK)),
            "frasco1" to keyLabel(game, k.keyCode(InputAction.FLASK_1)),
            "frasco2" to keyLabel(game, k.keyCode(InputAction.FLASK_2)),
            "frasco3" to keyLabel(game, k.keyCode(InputAction.FLASK_3)),
            "frasco4" to keyLabel(game, k.keyCode(InputAction.FLASK_4)),
        )
    }

    /**
     * The panel shows only while a tutorial phase exists and the game is in PLAYING. Its content
     * is rebuilt only when the signature of phase index, celebration, objective marks, capped
     * distance and kills changes.
     */
    private fun updateTutorial() {
        val t = tutorial
        val e = t?.phase
        tutorialPanel.isVisible = e != null && state == State.PLAYING
        val tutorial = t ?: return
        e ?: return
        // Distance travelled is capped at Tutorial.TRAVEL, so the counter stops at its total.
        val avanzado = minOf(tutorial.travelled.toInt(), Tutorial.TRAVEL.toInt())
        val firma = "${tutorial.index}|${tutorial.celebrating}|" +
            e.objectives.joinToString { o -> if (tutorial.done(o)) "+" else "-" } +
            "|$avanzado|${tutorial.kills}"
        if (firma == tutorialSignature) return
        // The celebration title is read only when celebrating turns on, not on every rebuild.
        if (tutorial.celebrating && !wasCelebrating) wellDoneText = game.text("tutorial.bien")
        wasCelebrating = tutorial.celebrating
        tutorialSignature = firma
        val k = keys()
        // The panel is cleared and refilled: header, phase text, one row per objective and a
        // footer.
        tutorialPanel.clearChildren()
        tutorialPanel.background = skin.getDrawable("hueco")
        tutorialPanel.pad(10f, 18f, 12f, 18f)
        val title = if (tutorial.celebrating) wellDoneText
            else game.text("tutorial.${e.id}.titulo", e.id)
        // The header shows the 1-based phase number over the total, gold normally and EXPERIENCE
        // while celebrating.
        val header = Label("${tutorial.index + 1}/${tutorial.phases.size} · $title",
            skin, "grande").apply { color = if (tutorial.celebrating) EXPERIENCE else GOLD }
        tutorialPanel.add(header).left().row()
        tutorialPanel.add(Label(game.text("tutorial.${e.id}.texto", "", *k), skin)
            .apply { setWrap(true) }).width(600f).left().padTop(4f).row()
        for (objetivo in e.objectives) {
            val hecho = tutorial.done(objetivo)
            // MOVE objectives count the capped distance against TRAVEL; every other objective
            // counts kills against VOLUNTEERS. Every objective also gets COMBO_TARGET as m.
            val args = k + arrayOf<Pair<String, Any>>(
                "n" to if (objetivo == Tutorial.Objective.MOVE) avanzado else tutorial.kills,
                "total" to (if (objetivo == Tutorial.Objective.MOVE) Tutorial.TRAVEL.toInt() else Tutorial.VOLUNTEERS),
                "m" to Tutorial.COMBO_TARGET)
            val fila = Table()
            fila.add(Image(skin.newDrawable("blanco",
                if (hecho) EXPERIENCE else DARK_GRAY))).size(12f).padRight(10f)
            // Done objectives get an EXPERIENCE-coloured square and text; pending ones a grey
            // square and white text.
            fila.add(Label(game.text("tutorial.obj.${objetivo.name.lowercase()}", objetivo.name, *args),
                skin).apply { color = if (hecho) EXPERIENCE else Color.WHITE }).left()
            tutorialPanel.add(fila).left().padTop(6f).row()
        }
        tutorialPanel.add(Label(game.text("tutorial.pie"), skin, "pequena")
            .apply { color = GRAY; setWrap(true) }).width(600f).left().padTop(8f)
    }

    private fun finishTutorial() {
        // Marks the tutorial as seen at once, before the end panel's buttons are used.
        game.settings.tutorialSeen = true
        state = State.TUTORIAL_END
        game.useCrosshair(false)
        showLayer(tutorialEndPanel())
    }

    private fun tutorialEndPanel(): Table {
        // A summary panel with counts from the content, one bulleted row per non-blank line of the
        // localized list, and three buttons: a normal run, the tutorial again, or the menu.
        val c = game.content
        val root = Table(skin).apply {
            background = skin.getDrawable("panel"); pad(30f, 50f, 30f, 50f)
        }
        root.add(game.label(game.text("tutorial.fin.titulo"), "titulo")
            .apply { color = GOLD }).row()
        root.add(game.label(game.text("tutorial.fin.texto"))).padTop(10f).row()
        // Un resumen de TODO lo que enseña, en una línea por bloque.
        val contenidos = game.text("tutorial.fin.lista",
            "recetas" to c.fusions.size, "cartas" to c.cards.size,
            "enemigos" to c.enemies.size, "objetos" to c.barrels.size)
        val lista = Table()
        // Blank lines in the localized text are skipped, so the text controls how many bullets
        // appear.
        for (linea in contenidos.lines().filter { it.isNotBlank() }) {
            lista.add(Image(skin.newDrawable("blanco", CHAOS))).size(8f).padRight(12f)
            lista.add(game.label(linea).apply { setWrap(true) }).width(560f).left().padBottom(6f).row()
        }
        root.add(lista).padTop(14f).row()
        root.add(game.label(game.text("tutorial.fin.opinar", *keys()), "pequena").apply {
            color = GRAY; setWrap(true); setAlignment(Align.center)
        }).width(600f).padTop(12f).row()
        val row = Table().apply {
            defaults().height(50f).pad(6f)
            add(game.button(game.text("tutorial.fin.jugar")) { newRun() }).width(260f)
            add(game.button(game.text("tutorial.fin.repetir")) { newRun(withTutorial = true) }).width(240f)
            // The menu button calls game.goToMenu directly; quit would do nothing in a tutorial
            // anyway.
            add(game.button(game.text("muerte.menu")) { game.goToMenu() }).width(160f)
        }
        root.add(row).padTop(22f)
        return root
    }

    /** Whether (x, y) lies on the visible part of the floor. */
    private fun onVisibleFloor(x: Float, y: Float) = x >= visibleX0 && x <= visibleX1 + 1 && y >= visibleY0 && y <= visibleY1 + 1

    private fun checkHints(delta: Float) {
        // Hints are skipped in the tutorial, when the setting is off, and outside PLAYING.
        if (tutorial != null || !game.settings.hints || state != State.PLAYING) return
        // Scans at most every 0.4 s, and never while the previous hint is still fading in, holding
        // or fading out.
        hintClock -= delta
        if (hintClock > 0f || hintText.hasActions()) return
        hintClock = 0.4f
        val player = localPlayer() ?: return
        if (!player.alive) return
        val mundo = server.world
        val vistas = game.settings.seenHints
        // A lazy sequence in priority order: pending frenzy, health below 35 percent, a ground
        // weapon within 6 units (36 squared), then the hints for barrels and enemies in the
        // visible rectangle.
        val candidatas = sequence {
            if (frenzyPending) yield("frenesi")
            // With 100 maximum health, the low-health hint becomes a candidate below 35.
            if (player.health < player.maxHealth * 0.35f) yield("vida_baja")
            if (mundo.groundWeapons.any { player.distance2(it.x, it.y) < 36f }) yield("arma_suelo")
            for (b in mundo.barrels) if (onVisibleFloor(b.x, b.y)) OBJECT_HINTS[b.def.id]?.let { yield(it) }
            for (e in mundo.enemies) if (onVisibleFloor(e.x, e.y) && e.def.id in ENEMY_HINTS) yield(e.def.id)
        }
        // Se toma, por orden de prioridad, la primera candidata que aún no salió.
        val elegida = candidatas.firstOrNull { it !in vistas }
        // El frenesí deja de estar pendiente si ya se vio o si es la pista elegida.
        if (frenzyPending && ("frenesi" in vistas || elegida == "frenesi")) frenzyPending = false
        // A chosen hint is shown only if it has a localized text.
        if (elegida == null || !game.texts.has("pista.$elegida")) return
        // Marking it seen keeps it from ever being chosen again.
        game.settings.showHint(elegida)
        hintText.setText(game.text("pista.$elegida", *keys()))
        hintText.color.a = 0f
        // A hint stays up for about 7.9 s: 0.3 s in, 7 s held and 0.6 s out.
        hintText.addAction(Actions.sequence(
            Actions.fadeIn(0.3f), Actions.delay(7f), Actions.fadeOut(0.6f)))
    }

    override fun show() {
        // The stage comes first, so UI widgets get input before the wheel handler changes flasks.
        Gdx.input.inputProcessor = InputMultiplexer(stage, WheelListener(this))
        // The crosshair returns only when coming back into PLAYING; overlays keep the system
        // cursor.
        if (state == State.PLAYING) game.useCrosshair(true)
    }

    override fun hide() = game.useCrosshair(false)

    /**
     * Needs viewport, so newRun must already have run.
     */
    override fun resize(width: Int, height: Int) {
        viewport.update(width, height, true)
        // The UI scale may have changed in settings.
        scaleUi(stage, game.settings.uiScale)
        // The stage viewport is updated after scaleUi so the new scale is used at once.
        stage.viewport.update(width, height, true)
    }

    /** Pauses the game only if it is currently running. */
    fun pauseIfPlaying() {
        if (state == State.PLAYING) pauseGame()
    }

    /** Show the card offer and handle choosing a card with the number keys. */
    private fun updateChoice() {
        // Does nothing without a local player.
        val player = localPlayer() ?: return
        val offer = player.offeredCards
        if (offer.isEmpty()) {
            // An empty offer while in CHOOSING means the server took the choice, so the overlay
            // closes and play resumes.
            if (state == State.CHOOSING) { offerShown = null; resumeGame() }
            return
        }
        // An offer opens only from PLAYING, or again when a new list replaces the one shown;
        // offers that arrive while paused or dead wait until PLAYING returns.
        if (state == State.PLAYING || (state == State.CHOOSING && offer !== offerShown)) {
            state = State.CHOOSING
            offerShown = offer
            game.useCrosshair(false)
            showLayer(cardsPanel(player))
        }
        if (state == State.CHOOSING) {
            // Keys 1 to N choose a card: with three offered cards, NUM_1, NUM_2 and NUM_3 map to
            // indices 0, 1 and 2.
            for (n in offer.indices) if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + n)) chooseCard(n)
        }
    }

    /**
     * Per frame: shortcuts, input, card choice, server step and events (unless frozen), then
     * world, music, HUD, stage and minimap, all inside the colour-blindness pass.
     */
    override fun render(delta: Float) {
        clock += delta
        // The feedback key is ignored while a text field has focus, and on the frame whose id
        // matches game.captureEndedAt.
        if (stage.keyboardFocus !is TextField &&
            game.captureEndedAt != Gdx.graphics.frameId &&
            Gdx.input.isKeyJustPressed(game.settings.controls.keyCode(InputAction.FEEDBACK))) openFeedback()
        // Escape pauses, resumes, leaves from death or closes feedback; it does nothing during
        // card choice or at the tutorial end.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) &&
            game.captureEndedAt != Gdx.graphics.frameId) when (state) {
            State.PLAYING -> pauseGame()
            State.PAUSED -> resumeGame()
            State.DEAD -> exitToMenu()
            State.TUTORIAL_END, State.CHOOSING -> Unit
            State.GIVING_FEEDBACK -> closeFeedback()
        }
        // Only PLAYING sends player input; other states send no command at all.
        if (state == State.PLAYING) readInput()
        // Runs in every state, so a pending offer is closed as soon as the server empties it.
        updateChoice()

        // The server advances in PLAYING, CHOOSING and DEAD, so the world goes on behind the card
        // and death overlays.
        if (state != State.PAUSED && state != State.TUTORIAL_END && state != State.GIVING_FEEDBACK) {
            server.advance(delta)
            // events is reused: filled here, processed, handed to the tutorial and cleared before
            // the next frame.
            server.drainEvents(events)
            for (e in events) process(e)
            val tut = tutorial
            if (tut != null) {
                // The tutorial sees the same events before they are cleared, and finishing moves
                // to the end panel only from PLAYING.
                tut.update(events)
                if (tut.finished && state == State.PLAYING) finishTutorial()
            }
            events.clear()
            noticeDamage()

            // Effects, bolts and remains all count down by delta and are removed at zero or below.
            effects.forEach { it.health -= delta }
            effects.removeAll { it.health <= 0f }
            bolts.forEach { it.health -= delta }
            bolts.removeAll { it.health <= 0f }
            remains.forEach { it.health -= delta }
            remains.removeAll { it.health <= 0f }
            // A lunge set to 0.18 lasts about eleven frames at 60 fps; it is clamped at 0 and
            // removed on the next line.
            lunges.replaceAll { _, v -> if (v > 0f) (v - delta).coerceAtLeast(0f) else v + delta }
            lunges.values.removeAll { it == 0f }
            // Particle density: low-spec devices and the reduce-particles
            // setting cut it down.
            particles.factor = when {
                lowSpec -> 0.2f
                game.settings.reduceParticles -> 0.3f
                else -> 1f
            }
            // ambience uses the visible rectangle from the previous frame's draw.
            ambience(delta)
            particles.update(delta)

            checkHints(delta)

            val player = localPlayer()
            // Play time counts only while the player is alive, so the death delay and the panel do
            // not add to it.
            player?.let { if (it.alive) runTime += delta }

            // Heartbeat while berserk.
            if (server.world.chaos.inFrenzy && player?.alive == true) {
                // While in frenzy and alive, a heartbeat plays every 0.5 s.
                heartbeat -= delta
                if (heartbeat <= 0f) { heartbeat = 0.5f; assets.playSound("latido", 0.9f, gapMs = 0L) }
            } else heartbeat = 0f

            if (state == State.PLAYING && player != null && !player.alive) {
                deadTime += delta
                // A 1.2 s delay lets the death show in the world before the panel covers it.
                if (deadTime > 1.2f) {
                    state = State.DEAD
                    game.useCrosshair(false)
                    // The panel is built once and stored, because building it sends stats and the
                    // ranking entry.
                    val panel = deathPanel(player)
                    showLayer(panel)
                    currentDeathPanel = panel
                }
            } else deadTime = 0f
        }

        val palette = game.settings.colorBlindPalette
        // begin reports whether a correction pass is active; only then does finish apply it, after
        // the world, HUD and minimap are drawn.
        val correcting = colorBlindness.begin(palette)
        // delta is 0 while paused or giving feedback, which freezes the camera's easing.
        draw(if (state == State.PAUSED || state == State.GIVING_FEEDBACK) 0f else delta)
        updateMusic(delta)

        // The HUD is updated after draw, so the prompt is projected with this frame's camera.
        updateHud()
        // draw applied the world viewport, so the stage's viewport must be applied again before
        // the stage draws.
        stage.viewport.apply()
        stage.act(delta); stage.draw()
        // The minimap is drawn after the stage, on top of the HUD, only in PLAYING or PAUSED.
        if ((state == State.PLAYING || state == State.PAUSED) && game.settings.minimap) drawMinimap()
        if (correcting) colorBlindness.finish(batch, palette)
    }

    private fun drawMinimap() {
        val world = server.world
        // Each cell becomes scale stage units: a 120-cell-wide world gives 1.5 per cell within the
        // 180-unit width, and the height keeps the same ratio.
        val scale = MINIMAP_WIDTH / world.width
        val width = MINIMAP_WIDTH
        val height = world.height * scale
        // Anchored 18 units from the right edge and 104 below the top, under the top strip.
        val ox = stage.viewport.worldWidth - 18f - width
        val oy = stage.viewport.worldHeight - 104f - height
        shapes.projectionMatrix = stage.camera.combined
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)

        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.color = MINIMAP_BACKGROUND
        shapes.rect(ox - 4f, oy - 4f, width + 8f, height + 8f)
        val q = world.chemistry
        for (y in 0 until world.height) for (x in 0 until world.width) {
            // Each cell shows only its top visible element, the last in layerOrder that is
            // present. Every cell of the whole world is checked every frame, not just the visible
            // ones.
            val layer = layerOrder.lastOrNull { q.has(x, y, it) } ?: continue
            shapes.color = tint.set(colors[layer]).apply { a = 0.75f }
            shapes.rect(ox + x * scale, oy + y * scale, scale, scale)
        }
        fun point(x: Float, y: Float, color: Color, size: Float) {
            shapes.color = color
            shapes.rect(ox + x * scale - size / 2f, oy + y * scale - size / 2f, size, size)
        }
        // Dots by kind: objects and weapons at 3, enemies at 3.5, and altars and the player at 6
        // units.
        world.barrels.forEach { point(it.x, it.y, MINIMAP_OBJECT, 3f) }
        world.groundWeapons.forEach { point(it.x, it.y, Color.WHITE, 3f) }
        world.altars.forEach { point(it.x, it.y, Style.FUSION, 6f) }
        world.enemies.forEach { point(it.x, it.y, Style.RED, 3.5f) }
        // The player dot switches between white and gold every 0.25 s.
        localPlayer()?.let { point(it.x, it.y, if ((clock * 4f).toInt() % 2 == 0) Color.WHITE else Style.GOLD, 6f) }
        shapes.end()

        shapes.begin(ShapeRenderer.ShapeType.Line)
        shapes.color = MINIMAP_VIEW
        // Outlines the camera's 40 by 23 view, scaled into the minimap.
        shapes.rect(ox + (cameraX - VIEW_WIDTH / 2f) * scale, oy + (cameraY - VIEW_HEIGHT / 2f) * scale, VIEW_WIDTH * scale, VIEW_HEIGHT * scale)
        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    private fun process(e: GameEvent) {

        // Audio estéreo por posición en el mapa.
        val pan = (e.x / server.world.width * 2 - 1) * 0.7f

        // pan maps x across the world to -0.7..0.7: the left edge gives -0.7, the middle 0 and the
        // right edge 0.7.
        when (e.type) {
            "ataque" -> e.text?.toIntOrNull()?.let { lunges[it] = LUNGE_DURATION }

            "rayo" -> {
                // The text carries the end point as "x;y"; anything that does not parse into
                // exactly two floats draws no bolt, but the sound still plays.
                val pieces = e.text?.split(';')?.mapNotNull { it.toFloatOrNull() }
                if (pieces != null && pieces.size == 2) bolts += Bolt(e.x, e.y, pieces[0], pieces[1])
                assets.playSound("disparo_emisor", 0.7f, pan, 0.7f, 50)
            }

            "estallido" ->
            {
                // Volume grows with the radius in the text (default 1.5): 0.4 + 1.5 * 0.2 = 0.7,
                // reaching 1 from radius 3.
                assets.playSound("explosion", (0.4f + (e.text?.toFloatOrNull() ?: 1.5f) * 0.2f).coerceAtMost(1f), pan, 1.25f, 70)
                val r = e.text?.toFloatOrNull() ?: 1.5f
                // The flash is 2.2 times the radius wide, with smoke and embers scaled by the same
                // radius.
                effect(e.x, e.y, EXPLOSION, 2.2f * r, 0.3f)
                smokeAndEmbers(e.x, e.y, r)
            }

            "onda" -> {
                // The wave's radius defaults to 4, giving a 9.6-unit flash.
                val r = e.text?.toFloatOrNull() ?: 4f
                assets.playSound("explosion", 0.8f, pan, 0.7f, 0)
                effect(e.x, e.y, Style.OVERFLOW, r * 2.4f, 0.35f)
            }

            "rodar" -> {
                assets.playSound("rodar", 0.7f, pan)
            }

            "lanzar" -> assets.playSound("rodar", 0.5f, pan, 1.4f)

            "impacto" -> {
                assets.playSound("impacto", 0.6f, pan, gapMs = 60)
                effect(e.x, e.y, Color.WHITE, 0.9f, 0.1f)
                particles.emit(e.x, e.y, Color.WHITE, 3, 5f, 0.15f, 0.06f, true)
            }

            "patada" -> {
                // Any text means the kick hit: louder and lower with a flash, while a miss is
                // quieter and higher.
                val hit = e.text != null                                       // conecta o falla
                assets.playSound("patada", if (hit) 1f else 0.5f, pan, if (hit) 0.85f else 1.1f)
                if (hit) effect(e.x, e.y, KICK_EFFECT, 1.4f, 0.12f)
            }

            "aparece" -> {
                assets.playSound("recoger", 0.5f, pan, 0.6f)
                effect(e.x, e.y, Color.WHITE, 2f, 0.4f)
            }

            "nivel" -> {
                assets.playSound("fusion", 0.8f, gapMs = 0)
                effect(e.x, e.y, Style.EXPERIENCE, 5f, 0.6f)
            }

            "tramo" -> {
                // Each tier raises the pitch by 0.07 from 0.9: tier 3 plays at 1.11. The tier
                // notices are skipped during frenzy.
                val n = e.text?.toIntOrNull() ?: 1
                assets.playSound("subida", 1f, tone = 0.9f + n * 0.07f, gapMs = 0)
                if (!server.world.chaos.inFrenzy) {
                    notify("x$n", tierColor(n, false), style = "titulo", duration = 0.5f)
                    if (game.texts.has("tramo.$n")) {
                        notify(game.text("tramo.$n"), tierColor(n, false), duration = 0.8f)
                    }
                }
            }

            "puntos" -> floater("+${e.text}", e.x, e.y + 0.6f, tierColor(server.world.chaos.multiplier, false))

            "frenesi" -> {
                // Sets frenzyPending so checkHints gives the frenzy hint top priority.
                frenzyPending = true
                assets.playSound("frenesi", 1f, gapMs = 0)
                notify(game.text("frenesi"), Style.OVERFLOW, style = "titulo", duration = 1.2f)
                notify(game.text("frenesi.frase"), Style.OVERFLOW, duration = 1.2f)
            }

            "recoger" -> {
                val n = e.text ?: ""
                assets.playSound("recoger", 0.8f, pan)
                notify(game.text("hud.pickedUp", "name" to n), color = Color.WHITE)
            }

            "carta" -> {
                // Looks the card up by id; an unknown id shows nothing.
                val card = game.content.cards.firstOrNull { it.id == e.text }
                if (card != null) {
                    notify(card.name, color = Style.rarityColor(card.rarity))
                }
            }

            "escudo" -> {
                assets.playSound("barril", 0.7f, pan, 1.5f)
                effect(e.x, e.y, Style.EXPERIENCE, 2.5f, 0.3f)
                notify(game.text("escudo"), Style.EXPERIENCE)
            }

            "cristal" ->
            {
                assets.playSound("recoger", 0.35f, pan, 1.6f + MathUtils.random(0f, 0.3f), 30)
                particles.emit(e.x, e.y, Style.EXPERIENCE, 5, 2.5f, 0.3f, 0.06f, true)
            }

            "suelta" ->
            {
                assets.playSound("recoger", 0.6f, pan, 0.8f)
                effect(e.x, e.y, Style.GOLD, 2f, 0.4f)
            }

            "salpica" ->
            {
                // The text is a colour string parsed through the cache; with no text the splash is
                // white.
                val c = e.text?.let { color(it) } ?: Color.WHITE
                assets.playSound("frasco", 0.4f, pan, 0.7f, 60)
                particles.emit(e.x, e.y, c, 10, 4f, 0.35f, 0.11f, spread = 5f)
            }

            "cohete" -> {
                assets.playSound("rodar", 1f, pan, 0.7f)
                effect(e.x, e.y, MUZZLE_FLASH, 1.8f, 0.2f)
            }

            "barril" -> {
                assets.playSound("barril", 0.9f, pan)
                effect(e.x, e.y, EXPLOSION, 2.5f, 0.25f)
                // The barrel definition is found by display name; an unknown name gives a grey
                // burst.
                val barrel = game.content.barrels.values.firstOrNull { it.name == e.text }
                val burstColor = barrel?.let { color(it.color) } ?: Color.GRAY
                particles.emit(e.x, e.y, burstColor, 12, 6f, 0.45f, 0.13f, spread = 4f)
                particles.emit(e.x, e.y, SMOKE, 4, 1f, 0.9f, 0.4f, rise = 0.8f, spread = 2f, drag = 0.6f)
            }

            "frasco" ->
            {
                // The flash scales with the flask's radius, with 1 when the flask type is unknown.
                val flask = flaskTypes.firstOrNull { it.id == e.text }
                assets.playSound("frasco", 0.8f, pan)
                val frascoColor = flask?.let { color(it.color) } ?: Color.WHITE
                effect(e.x, e.y, frascoColor, 2.4f * (flask?.radius ?: 1f), 0.3f)
                particles.emit(e.x, e.y, Color.WHITE, 5, 4f, 0.25f, 0.07f, true)
                particles.emit(e.x, e.y, frascoColor, 16, 6f, 0.4f, 0.12f, spread = 5f)
            }

            "disparo" ->
            {
                // playSound returns false when the weapon-specific sound is missing, and then the
                // generic trigger sound plays.
                if (!assets.playSound("disparo_${e.text}", 0.8f, pan)) assets.playSound("disparo_gatillo", 0.8f, pan)
                localPlayer()?.let { j ->
                    val (aimX, aimY) = aimDirection(j)
                    // The muzzle flash sits 0.7 units out along the local player's aim, whoever
                    // fired.
                    effect(j.x + aimX * 0.7f, j.y + aimY * 0.7f, MUZZLE_FLASH, 1.1f, 0.06f)
                }
            }

            "jugador_muerto" -> assets.playSound("jugador_muerto", 1f, pan)

            "combo_perdido" ->
            {
                assets.playSound("combo_perdido", 0.9f, gapMs = 0)
                // The text holds the lost multiplier, with "1" when absent.
                notify(game.text("combo.perdido", "m" to (e.text ?: "1")), color = Style.GRAY)
            }

            "desterrada" -> notify(game.text("hud.banished", "name" to (e.text ?: "")), color = Style.GRAY)

            "escudo_listo" -> assets.playSound("recoger", 0.5f, tone = 1.2f)

            "etapa" ->
            {
                assets.playSound("combo_perdido", 0.7f, tone = 0.6f, gapMs = 0)
                // Listar lo nuevo.
                val added = e.text ?: ""
                // An empty list of new names gives the generic "more" title instead.
                val title = if (added.isEmpty()) game.text("etapa.mas") else game.text("etapa.nuevos", "nombres" to added)
                notify(title, Style.RED, big = true)
            }

            "tutorial_etapa" -> {
                assets.playSound("fusion", 0.9f, tone = 1.3f, gapMs = 0)
                effect(e.x, e.y, Style.GOLD, 4f, 0.5f)
            }

            "muerte" -> {
                kills += 1
                assets.playSound("muerte", 0.8f, pan)
                // The enemy definition is found by display name. Remains are left only when it is
                // found, and are mirrored when the local player is left of the enemy, matching how
                // drawSprites faced it.
                val killed = game.content.enemies.values.firstOrNull { it.name == e.text }
                val c = killed?.let { color(it.color) } ?: Color.WHITE
                effect(e.x, e.y, c, 2f, 0.3f)
                particles.emit(e.x, e.y, c, 10, 5f, 0.45f, 0.14f, spread = 4f)
                // Dejar los restos donde cayó, en la mirada q estaba.
                if (killed != null) remains.add(Remains(killed.id, e.x, e.y,
                    killed.radius * 2f * SPRITE_SCALE, (localPlayer()?.x ?: e.x) < e.x))
            }

            "fusion" -> {
                // discover returns true the first time a recipe name is seen, which gets the big
                // gold notice.
                runFusions += 1
                assets.playSound("fusion", 0.9f, pan)
                effect(e.x, e.y, Style.FUSION, 4f, 0.6f)
                val n = e.text ?: "?"
                val isNew = game.settings.discover(n)
                if (isNew)
                    notify(game.text("fusion.nueva", "nombre" to n), Style.GOLD, big = true)

                else
                    notify(game.text("fusion", "nombre" to n), Style.FUSION)
            }

            "explosion" -> {
                assets.playSound("explosion", 1f, pan, gapMs = 150)
                // The flash is offset half a unit on both axes, with a random width from 3 to 4.5.
                effect(e.x + 0.5f, e.y + 0.5f, EXPLOSION, MathUtils.random(3f, 4.5f), 0.35f)
                smokeAndEmbers(e.x, e.y, 1.5f)   // nubes de humo y chispas.
            }

            "emite" -> {
                // An electric flash with a few sparks 0.3 units above the point.
                effect(e.x, e.y, ELECTRIC, 2.5f, 0.2f)
                particles.emit(e.x, e.y + 0.3f, ELECTRIC, 4, 4f, 0.15f, 0.06f, true)
            }

            "escupe" -> {
                assets.playSound("escupe", 0.7f, pan, gapMs = 80)
                e.text?.toIntOrNull()?.let { lunges[it] = LUNGE_DURATION }
            }

            "sin_carga" -> {
                assets.playSound("boton", 0.6f, tone = 0.6f, gapMs = 300)
                val name = e.text ?: ""
                notify(game.text("sin_carga", "nombre" to name), Style.DARK_GRAY)
            }
            else -> {}
        }
    }

    // ---- Effets visuels ----

    /** Règle la musique sur l'état du combat : tension, frénésie, et incendie/foudre à l'écran. */
    private fun updateMusic(delta: Float) {
        // Music layers follow the fight: every layer is multiplied by calm, which is 1 in PLAYING
        // and 0.35 under any overlay.
        val chaos = server.world.chaos
        // With chaos disabled, the multiplier counts as 1, so the pace and arpeggio layers stay
        // off.
        val multiplier = if (chaos.enabled) chaos.multiplier else 1
        val calm = if (state == State.PLAYING) 1f else 0.35f
        // pace starts at multiplier 2 and arpeggio at 4. Fire saturates at 20 visible cells and
        // electricity at 8, so 10 burning cells give 0.5 times calm.
        game.mixer.update(
            delta, calm,
            pace = if (multiplier >= 2) calm else 0f,
            arpeggio = if (multiplier >= 4) calm else 0f,
            frenzy = if (chaos.inFrenzy) calm else 0f,
            fire = (visibleFire / 20f).coerceAtMost(1f) * calm,
            electric = (visibleElectricity / 8f).coerceAtMost(1f) * calm,
        )
    }

    /** Fumée et braises autour d'un point, plus nombreuses selon le rayon. */
    private fun smokeAndEmbers(x: Float, y: Float, radius: Float) {
        // radius * 4 clamped to 3..10: radius 1.5 gives 6 smoke puffs and 12 embers.
        val count = (radius * 4f).toInt().coerceIn(3, 10)
        particles.emit(x, y, SMOKE, count,
            spread = 1.4f, drag = 1.2f, grows = 0.5f, rise = 1f, speed = 2f, duration = 0.9f,
            size = radius * 0.4f)
        particles.emit(x, y, EXPLOSION, count * 2,
            spread = 8f, drag = 0.5f, grows = 0.07f, bright = true, speed = 3f, duration = 2f)
    }

    /**
     * Compte le feu et l'électricité visibles, et fait naître braises, fumée et étincelles
     * au prorata du facteur des particules.
     */
    private fun ambience(dt: Float) {
        val grid = server.world.chemistry
        // Elements are looked up by id; a missing one disables its count and particles.
        val fire = game.content.indexOrNull("fuego")
        val electricity = game.content.indexOrNull("electricidad")
        visibleFire = 0
        visibleElectricity = 0
        // Scans only the visible rectangle, counting and emitting per cell.
        for (y in visibleY0..visibleY1) for (x in visibleX0..visibleX1) {
            if (electricity != null && grid.has(x, y, electricity)) visibleElectricity++
            if (fire != null && grid.has(x, y, fire)) {
                visibleFire++
                if (MathUtils.random() < 0.7f * dt * particles.factor) {
                    // At 60 fps with factor 1, each burning cell has about a 1.2 percent chance
                    // per frame, close to 0.7 embers per second.
                    particles.emit(x + 0.5f, y + 0.5f, EXPLOSION, 1,
                        spread = 0.6f, drag = 0.8f, grows = 0.05f, bright = true, speed = 1f,
                        duration = 2.5f, size = 0.4f)
                }
                // Smoke is rarer, about 0.12 per second per burning cell at full factor.
                if (MathUtils.random() < 0.12f * dt * particles.factor) {
                    particles.emit(x + 0.5f, y + 0.8f, SOFT_SMOKE, 1,
                        spread = 0.3f, drag = 1.4f, grows = 0.35f, rise = 0.6f, speed = 1f,
                        duration = 0.8f)
                }
            }
            // Sparks come at about 1.2 per second per electrified cell at full factor.
            if (electricity != null && grid.has(x, y, electricity)
                && MathUtils.random() < 1.2f * dt * particles.factor
            ) {
                particles.emit(x + 0.5f, y + 0.5f, ELECTRIC, 1,
                    spread = 4f, drag = 0.12f, grows = 0.05f, bright = true, size = 0.4f)
            }
        }
    }

    /** Un son d'impact quand le joueur local perd de la vie. */
    private fun noticeDamage() {
        val player = localPlayer() ?: return
        // A drop of more than 0.5 since the last frame plays the hit sound. The baseline is
        // updated on every frame, dead or alive.
        if (player.alive && player.health < previousHealth - 0.5f) {
            assets.playSound("impacto", tone = 1f, pan = 0.6f, gapMs = 200L)
        }
        previousHealth = player.health
    }

    /** Ajoute un effet visuel, en n'en gardant que les 200 plus récents. */
    private fun effect(x: Float, y: Float, color: Color, size: Float, duration: Float) {
        effects += Effect(x, y, color, size, duration)
        // Past 200 the oldest effect is dropped, so a burst of events cannot grow the list without
        // limit.
        if (effects.size > 200) effects.removeAt(0)
    }

    // ---- Saisie ----

    private fun readInput() {
        val input = Gdx.input
        val controls = game.settings.controls
        // RESTART starts a new run of the same kind and skips the rest of the input for this
        // frame.
        if (justPressed(input, controls, InputAction.RESTART)) {
            newRun(withTutorial = tutorial != null)
            return
        }
        // Firing stays blocked until the left button has been released once after an overlay
        // closed.
        if (awaitRelease && !input.isButtonPressed(Input.Buttons.LEFT)) awaitRelease = false
        // Opposite keys cancel out, and a diagonal sends (±1, ±1) without normalising.
        var moveX = 0f
        var moveY = 0f
        if (pressed(input, controls, InputAction.LEFT)) moveX -= 1f
        if (pressed(input, controls, InputAction.RIGHT)) moveX += 1f
        if (pressed(input, controls, InputAction.DOWN)) moveY -= 1f
        if (pressed(input, controls, InputAction.UP)) moveY += 1f
        val inputActions = listOf(InputAction.FLASK_1, InputAction.FLASK_2, InputAction.FLASK_3, InputAction.FLASK_4)
        val unlocked = localPlayer()?.flasks ?: emptySet()
        // Only the first four flask types have keys, and a key selects a flask only if it is
        // unlocked.
        for (index in 0 until minOf(inputActions.size, flaskTypes.size)) {
            if (justPressed(input, controls, inputActions[index]) && index in unlocked) {
                selectedFlask = index
            }
        }
        // The pointer is unprojected into world coordinates and sent as the aim point.
        mouse.set(input.x.toFloat(), input.y.toFloat())
        viewport.unproject(mouse)
        // One command per PLAYING frame. Dodge, kick, interact, weapon switching and flask
        // throwing are sent only on the frame the key or right button goes down, while firing is
        // sent for as long as the left button is held.
        server.send(
            Command.PlayerInput(
                player = LOCAL_PLAYER,
                dx = moveX,
                dy = moveY,
                aimX = mouse.x,
                aimY = mouse.y,
                firing = input.isButtonPressed(Input.Buttons.LEFT) && !awaitRelease,
                dodge = justPressed(input, controls, InputAction.DODGE),
                kick = justPressed(input, controls, InputAction.KICK),
                interact = justPressed(input, controls, InputAction.INTERACT),
                previousWeapon = justPressed(input, controls, InputAction.PREVIOUS_WEAPON),
                nextWeapon = justPressed(input, controls, InputAction.NEXT_WEAPON),
                throwFlask = input.isButtonJustPressed(Input.Buttons.RIGHT),
                selectFlask = selectedFlask,
            )
        )
    }

    // ---- Dessin ----

    internal fun localPlayer(): Player? = server.world.players[LOCAL_PLAYER]

    /** Direction du viseur (vers là où le joueur vise), normalisée. */
    private fun aimDirection(player: Player): Pair<Float, Float> {
        val dx = player.aimX - player.x
        val dy = player.aimY - player.y
        val length = sqrt(dx * dx + dy * dy)
        // A zero-length aim falls back to (1, 0), pointing right.
        return if (length > 0.001f) Pair(dx / length, dy / length) else Pair(1f, 0f)
    }

    private fun draw(delta: Float) {
        // Clears colour and depth before drawing the world.
        ScreenUtils.clear(0.05f, 0.04f, 0.07f, 1f, true)
        val world = server.world
        val user = localPlayer()
        if (user != null) {
            // Eases the camera by a share of the remaining gap: at 60 fps, delta * 8 is about
            // 0.13. The share is capped at 1, so a long frame cannot overshoot, and a delta of 0
            // freezes the camera.
            val smoothing = (delta * 8f).coerceAtMost(1f)
            cameraX += (user.x - cameraX) * smoothing
            cameraY += (user.y - cameraY) * smoothing
        }
        val halfWidth = VIEW_WIDTH / 2f
        val halfHeight = VIEW_HEIGHT / 2f
        // A world narrower than the view is centred; otherwise the view stays inside it, so a
        // 100-wide world keeps cameraX between 20 and 80.
        cameraX = if (world.width <= VIEW_WIDTH) world.width / 2f
            else cameraX.coerceIn(halfWidth, world.width - halfWidth)
        cameraY = if (world.height <= VIEW_HEIGHT) world.height / 2f
            else cameraY.coerceIn(halfHeight, world.height - halfHeight)
        camera.position[cameraX, cameraY] = 0f
        viewport.apply()
        camera.update()
        shapes.projectionMatrix = camera.combined
        batch.projectionMatrix = camera.combined
        batch.setColor(Color.WHITE)
        // The visible cells plus a two-cell margin, clamped to the grid; they are also stored for
        // ambience, checkHints and drawGlows.
        val x0 = (cameraX - halfWidth - 2).toInt().coerceAtLeast(0)
        val x1 = (cameraX + halfWidth + 2).toInt().coerceAtMost(world.width - 1)
        val y0 = (cameraY - halfHeight - 2).toInt().coerceAtLeast(0)
        val y1 = (cameraY + halfHeight + 2).toInt().coerceAtMost(world.height - 1)
        visibleX0 = x0
        visibleX1 = x1
        visibleY0 = y0
        visibleY1 = y1
        val ground = assets.frames("suelo")
        batch.begin()
        if (ground != null) {
            val deco = assets.frames("deco")
            for (y in y0..y1) for (x in x0..x1) {
                // The hash depends only on the cell, so each cell keeps the same ground tile and
                // decoration from frame to frame.
                val hash = x * 73856093 xor (y * 19349663)
                batch.draw(ground[hash.mod(ground.size)], x.toFloat(), y.toFloat(), 1f, 1f)
                // About one cell in 31 gets a decoration, and none do in low-spec mode.
                if (deco != null && !lowSpec && (hash ushr 3).mod(DECO_DENSITY) == 0) {
                    batch.draw(deco[(hash ushr 9).mod(deco.size)], x.toFloat(), y.toFloat(), 1f, 1f)
                }
            }
        }
        // Textured chemistry is drawn in the same batch pass, above the ground.
        drawChemistry(x0, x1, y0, y1)
        batch.end()
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        // Without ground frames, one flat rectangle covers the whole world instead.
        if (ground == null) {
            shapes.color = GROUND
            shapes.rect(0f, 0f, world.width.toFloat(), world.height.toFloat())
        }
        val grid = world.chemistry
        // Elements without a frame sheet are drawn as flat squares, in layer order.
        for (y in y0..y1) for (x in x0..x1) for (id in layerOrder) {
            if (chemistrySheets[id] == null && grid.has(x, y, id)) {
                shapes.color = colors[id]
                shapes.rect(x.toFloat(), y.toFloat(), 1f, 1f)
            }
        }
        drawShapes()
        shapes.end()
        // Sprites first, then additive glows, in one batch pass.
        batch.begin()
        drawSprites()
        drawGlows()
        batch.end()
        // SpriteBatch.end turns GL blending off, so it is turned on again for the translucent
        // shapes.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        for (enemy in world.enemies) {
            // The bar sits just above the sprite's top, since sprites are drawn SPRITE_SCALE times
            // the radius.
            enemyHealthBar(enemy.x, enemy.y + enemy.radius * SPRITE_SCALE + 0.05f, enemy.health / enemy.maxHealth)
        }
        drawBolts()
        if (world.chaos.inFrenzy) {
            // During frenzy the veil's alpha pulses between 0.07 and 0.15, times the flashes
            // setting. The 44 by 27 rectangle is the 40 by 23 view plus 2 units on every side.
            tint.set(Style.OVERFLOW).a = (0.07f + 0.08f * (0.5f + 0.5f * MathUtils.sin(clock * 12f))) * game.settings.flashes
            shapes.color = tint
            shapes.rect(cameraX - halfWidth - 2f, cameraY - halfHeight - 2f, 44f, 27f)
        }
        if (game.settings.enemyArrows) drawArrows(halfWidth, halfHeight)
        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    /** Les matières qui ont une planche d'images : animées, aux bords adoucis par l'opacité des coins. */
    private fun drawChemistry(x0: Int, x1: Int, y0: Int, y1: Int) {
        val grid = server.world.chemistry
        for (id in layerOrder) {
            val sheet = chemistrySheets[id] ?: continue
            // Frame rates come from CHEMISTRY_FPS by element id, with 4 for any other element.
            val frameRate = CHEMISTRY_FPS[elements[id].id] ?: 4f
            for (y in y0..y1) for (x in x0..x1) {
                if (!grid.has(x, y, id)) continue
                // A per-cell phase of 0 to 4 times 0.37 frames keeps neighbouring cells from
                // animating in step.
                val index = (clock * frameRate + ((x * 7 + y * 13) % 5) * 0.37f).toInt().mod(sheet.size)
                val region = sheet[index]
                // Each vertex gets an alpha from its corner, so the edges of a patch fade out
                // smoothly.
                val c00 = corner(x, y, id)
                val c01 = corner(x, y + 1, id)
                val c11 = corner(x + 1, y + 1, id)
                val c10 = corner(x + 1, y, id)
                // Vertex order is bottom-left, top-left, top-right, bottom-right; the bottom uses
                // v2 because texture v runs downward.
                drawChemistryPoint(vertices, 0, x.toFloat(), y.toFloat(), c00, region.u, region.v2)
                drawChemistryPoint(vertices, 5, x.toFloat(), y + 1f, c01, region.u, region.v)
                drawChemistryPoint(vertices, 10, x + 1f, y + 1f, c11, region.u2, region.v)
                drawChemistryPoint(vertices, 15, x + 1f, y.toFloat(), c10, region.u2, region.v2)
                // 20 floats: four vertices of five values each.
                batch.draw(region.texture, vertices, 0, 20)
            }
        }
    }

    /** Opacité d'un coin, selon le nombre des quatre cellules qui l'entourent qui ont la matière. */
    private fun corner(cx: Int, cy: Int, id: Int): Float {
        val grid = server.world.chemistry
        var count = 0
        // Corner (cx, cy) is shared by the four cells below-left, below, left and at (cx, cy);
        // only the ones inside the grid and holding the element are counted. An isolated cell has
        // every corner at 1, giving 0.05 alpha; a cell inside a patch has all four at full alpha.
        if (grid.inside(cx - 1, cy - 1) && grid.has(cx - 1, cy - 1, id)) count++
        if (grid.inside(cx, cy - 1) && grid.has(cx, cy - 1, id)) count++
        if (grid.inside(cx - 1, cy) && grid.has(cx - 1, cy, id)) count++
        if (grid.inside(cx, cy) && grid.has(cx, cy, id)) count++
        return CORNER_OPACITY[count]
    }

    /** Lightning bolts drawn as jagged segments. */
    private fun drawBolts() {
        for (b in bolts) {
            val dx = b.x2 - b.x1
            val dy = b.y2 - b.y1
            // The length is kept at least 0.01 so the perpendicular cannot divide by zero.
            val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.01f)
            // (px, py) is the unit perpendicular used to push the bolt's inner points sideways.
            val px = -dy / len
            val py = dx / len
            var prevX = b.x1
            var prevY = b.y1
            val segments = 5
            for (i in 1..segments) {
                val t = i.toFloat() / segments
                // Inner points move up to 0.35 units sideways and are drawn again every frame, so
                // the bolt flickers; the last point has no jitter, so it always ends on the
                // target.
                val jitter = if (i == segments) 0f else MathUtils.random(-0.35f, 0.35f)
                val x = b.x1 + dx * t + px * jitter
                val y = b.y1 + dy * t + py * jitter
                // Each segment is drawn twice: a 0.14-wide electric stroke with a 0.05-wide white
                // core.
                shapes.setColor(ELECTRIC)
                shapes.rectLine(prevX, prevY, x, y, 0.14f)
                shapes.setColor(Color.WHITE)
                shapes.rectLine(prevX, prevY, x, y, 0.05f)
                prevX = x
                prevY = y
            }
        }
    }

    /** Edge indicator (arrow) for enemies outside the view. */
    private fun drawArrows(halfWidth: Float, halfHeight: Float) {
        val margin = 0.8f
        for (e in server.world.enemies) {
            val dx = e.x - cameraX
            val dy = e.y - cameraY
            // Enemies inside the view get no arrow.
            if (abs(dx) < halfWidth && abs(dy) < halfHeight) continue
            // Point where the direction to the enemy crosses the edge of the view.
            val s = min((halfWidth - margin) / abs(dx).coerceAtLeast(0.001f),
                        (halfHeight - margin) / abs(dy).coerceAtLeast(0.001f))
            // s shortens the offset to the nearer view edge, inset by the margin. With dx = 30, dy
            // = 5 and half sizes 20 and 11.5, s = min(19.2 / 30, 10.7 / 5) = 0.64, so the arrow
            // sits 19.2 units right and 3.2 up.
            val ex = cameraX + dx * s
            val ey = cameraY + dy * s
            val d = sqrt(dx * dx + dy * dy)
            // near fades with distance past halfWidth over 20 units: a distance of about 30.4
            // gives 0.48, and it is clamped to 0.25..1.
            val near = (1f - (d - halfWidth) / 20f).coerceIn(0.25f, 1f)
            val len = d.coerceAtLeast(0.001f)
            val ux = dx / len
            val uy = dy / len
            // Nearer enemies get bigger arrows, from 0.35 up to 0.6.
            val arrowSize = 0.35f + near * 0.25f
            val tipX = ex + ux * arrowSize
            val tipY = ey + uy * arrowSize
            // Alpha runs from 0.4 to 0.9 as the enemy gets nearer.
            tint.set(color(e.def.color)).a = 0.4f + near * 0.5f
            shapes.setColor(tint)
            // The tip points away from the centre; the base sits 0.6 sizes back, spread 0.7 sizes
            // to each side.
            shapes.triangle(tipX, tipY,
                ex - ux * arrowSize * 0.6f - uy * arrowSize * 0.7f, ey - uy * arrowSize * 0.6f + ux * arrowSize * 0.7f,
                ex - ux * arrowSize * 0.6f + uy * arrowSize * 0.7f, ey - uy * arrowSize * 0.6f - ux * arrowSize * 0.7f)
        }
    }

    /**
     * Flat shapes stand in for any altar, weapon, barrel, enemy or player that has no frame. The
     * aiming line, dodge bars and kick circle are always drawn.
     */
    private fun drawShapes() {
        val world = server.world

        if (assets.frame("altar") == null) for (a in world.altars) {
            shapes.setColor(ALTAR)
            shapes.rect(a.x - 0.7f, a.y - 0.7f, 1.4f, 1.4f)
        }
        if (assets.frame("arma") == null) for (s in world.groundWeapons) {
            shapes.setColor(GROUND_WEAPON)
            shapes.rect(s.x - 0.35f, s.y - 0.15f, 0.7f, 0.3f)
        }
        // A barrel's flash shows as white, with a dark hoop across its middle.
        for (b in world.barrels) if (assets.frame(b.def.id) == null) {
            shapes.setColor(if (b.flash > 0f) Color.WHITE else color(b.def.color))
            shapes.rect(b.x - b.radius, b.y - b.radius, b.radius * 2, b.radius * 2)
            shapes.setColor(BARREL_HOOP)
            shapes.rect(b.x - b.radius, b.y - 0.05f, b.radius * 2, 0.1f)
        }
        for (e in world.enemies) if (assets.frame(e.def.id) == null) {
            shapes.setColor(if (e.flash > 0f) Color.WHITE else color(e.def.color))
            shapes.circle(e.x, e.y, e.radius, 16)
        }
        for (j in world.players.values) if (j.alive) {
            // Crosshair in the aiming direction.
            val (aimX, aimY) = aimDirection(j)
            // The aiming line runs from 0.5 to 1.6 units along the aim.
            shapes.setColor(CROSSHAIR)
            shapes.rectLine(j.x + aimX * 0.5f, j.y + aimY * 0.5f, j.x + aimX * 1.6f, j.y + aimY * 1.6f, 0.05f)

            // Dodge charges: one bar per charge, below the player.
            val maxDodges = server.maxDodgeCharges(j).toInt()
            // Bars sit 0.34 apart and are 0.28 wide, centred under the player: three charges give
            // 0.96 units, starting 0.48 to the left.
            val step = 0.34f; val barWidth = 0.28f
            val startX = j.x - (maxDodges * step - 0.06f) / 2f
            for (i in 0 until maxDodges) {
                // Each bar fills with its share: 1.5 charges give one full bar, one half bar and
                // one empty one.
                val fill = (j.dodgeCharges - i).coerceIn(0f, 1f)
                val bx = startX + i * step
                val by = j.y - j.radius - 0.45f
                shapes.setColor(DODGE_BACKGROUND)
                shapes.rect(bx, by, barWidth, 0.07f)
                shapes.setColor(if (fill >= 1f) DODGE_READY else DODGE_CHARGING)
                shapes.rect(bx, by, barWidth * fill, 0.07f)
            }

            if (assets.frame("jugador") == null) {
                // While invulnerable, the placeholder switches every 1/30 s.
                val blinkFrame = j.invulnerable && (clock * 30f).toInt() % 2 == 0
                shapes.setColor(if (j.flash > 0f) HIT else if (blinkFrame) PLAYER_DODGING else Color.WHITE)
                shapes.circle(j.x, j.y, j.radius, 20)
            }

            // The kick circle sits 0.8 units along the aim while lastKick is positive.
            if (j.lastKick > 0f) {
                shapes.setColor(KICK)
                shapes.circle(j.x + aimX * 0.8f, j.y + aimY * 0.8f, 0.45f, 12)
            }
        }
    }

    /**
     * Drawn back to front: indestructible barrels, shadows, altars, weapons, other barrels,
     * corpses, enemies, players, then normal particles.
     */
    private fun drawSprites() {
        val world = server.world
        val batch = batch
        val glow = assets.frame("brillo")

        // Indestructible barrels first, under everything else.
        for (b in world.barrels) if (b.def.indestructible) {
            // Indestructible barrels are drawn first so shadows and everything else go over them.
            assets.frame(b.def.id)?.let { sprite(it, b.x, b.y, b.radius * 2f * SPRITE_SCALE) }
        }

        // Soft shadow under the moving entities.
        if (glow != null && !lowSpec) {
            // Shadows reuse the glow texture tinted black at 45 percent alpha; the colour is reset
            // afterwards.
            batch.setColor(0f, 0f, 0f, 0.45f)
            for (e in world.enemies) shadow(glow, e.x, e.y, e.radius)
            for (b in world.barrels) if (!b.def.indestructible) shadow(glow, b.x, b.y, b.radius)
            for (j in world.players.values) if (j.alive) shadow(glow, j.x, j.y, j.radius)
            batch.setColor(Color.WHITE)
        }

        assets.frame("altar")?.let { r -> for (a in world.altars) sprite(r, a.x, a.y, 1.7f) }
        // Ground weapons bob by 0.08 units, with a phase based on x.
        assets.frame("arma")?.let { r -> for (s in world.groundWeapons) sprite(r, s.x, s.y + MathUtils.sin(clock * 3f + s.x) * 0.08f, 1f) }

        for (b in world.barrels) {
            if (b.def.indestructible) continue // already drawn above (under everything)
            val r = assets.frame(b.def.id) ?: continue
            // Barrels flying through the air spin.
            val spin = if (b.flying) clock * 1080f else 0f
            // Flying barrels spin at 1080 degrees per second, three turns a second.
            sprite(r, b.x, b.y, b.radius * 2f * SPRITE_SCALE, spin = spin, flash = b.flash > 0f)
        }

        // Corpses on the floor, drawn before the living.
        val localForCorpses = localPlayer()
        for (r in remains) {
            val corpse = assets.frame(r.id) ?: continue
            val t = r.health / REMAINS_DURATION
            val half = r.side / 2f
            val mirror = if (r.flip) -1f else 1f
            // Fades out and flattens as its remaining time runs out.
            batch.setColor(1f, 1f, 1f, t)
            // t runs from 1 to 0. The corpse widens from 1.0 to 1.4 and its height scales by t,
            // around its bottom centre, so it flattens into the floor while fading.
            batch.draw(corpse, r.x - half, r.y - half, half, 0f, r.side, r.side, mirror * (1.4f - t * 0.4f), t, 0f)
            if (t > 0.7f && blinking) {
                // Additive overlay while fresh, then back to normal blending.
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                // With blinking on, the additive copy lasts while t is above 0.7, the first 0.105
                // s of the corpse.
                batch.draw(corpse, r.x - half, r.y - half, half, 0f, r.side, r.side, mirror * (1.4f - t * 0.4f), t, 0f)
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            }
        }
        batch.setColor(Color.WHITE)

        for (e in world.enemies) {
            // Frozen enemies stay on animation frame 0.
            val frame = if (e.frozen > 0f) 0 else (clock * 7f * e.slowFactor).toInt() + e.id
            // Frames advance at 7 per second, scaled by slowFactor and offset by the enemy id;
            // frozen enemies stay on frame 0.
            val region = assets.frame(e.def.id, frame) ?: continue
            // Face the local player.
            val local = localForCorpses
            // Enemies face the local player, and face right when there is none.
            val faceRight = local == null || local.x >= e.x
            // Status effects tint the enemy's sprite.
            if (e.frozen > 0f) batch.setColor(0.6f, 0.85f, 1f, 1f)
            else if (e.slowed > 0f) batch.setColor(0.7f, 0.78f, 1f, 1f)
            else if (e.burning > 0f) batch.setColor(1f, 0.72f, 0.5f, 1f)
            else batch.setColor(Color.WHITE)
            // Trembles when electrocuted, bobs otherwise; does not bob when frozen.
            val shakeX = if (e.electrocuted > 0f) MathUtils.random(-0.07f, 0.07f) else 0f
            // The bob follows the slow factor and stops while frozen; electrocuted enemies shake
            // instead by up to 0.07 units.
            val bobY = if (e.frozen > 0f) 0f else abs(MathUtils.sin(clock * 8f * e.slowFactor + e.id)) * BOUNCE
            // Attacking: leans toward the player.
            var ex = e.x + shakeX
            var ey = e.y + bobY
            var side = e.radius * 2f * SPRITE_SCALE
            val lunge = lunges[e.id]
            if (lunge != null && local != null) {
                // k goes 0 to 1 and back as the lunge counts down: halfway through 0.18 it is 1,
                // moving the sprite 0.35 units toward the player and drawing it 15 percent larger.
                val k = MathUtils.sin((1f - lunge / LUNGE_DURATION) * MathUtils.PI) // 0 → 1 → 0 over the whole animation
                val dxp = local.x - e.x
                val dyp = local.y - e.y
                val d = sqrt(dxp * dxp + dyp * dyp).coerceAtLeast(0.01f)
                ex += dxp / d * k * 0.35f
                ey += dyp / d * k * 0.35f
                side *= 1f + k * 0.15f // slight "pop" toward the camera
            }
            sprite(region, ex, ey, side, flip = !faceRight, flash = e.flash > 0f)
        }
        batch.setColor(Color.WHITE)
        for (j in world.players.values) if (j.alive) {
            val moving = j.dx != 0f || j.dy != 0f
            // Run animation while moving, first frame otherwise.
            val frame = if (moving) (clock * 9f).toInt() else 0
            // The run animation plays at 9 frames per second while moving.
            val region = assets.frame("jugador", frame) ?: continue
            // While invulnerable, the sprite spins at -900 degrees per second and is drawn at 70
            // percent alpha.
            val spin = if (j.invulnerable) clock * -900f else 0f
            if (j.invulnerable) batch.setColor(1f, 1f, 1f, 0.7f)
            // Step bob while moving.
            val bobY = if (moving && !j.invulnerable) abs(MathUtils.sin(clock * 10f)) * BOUNCE else 0f
            // Mirror depending on horizontal aim — with hysteresis: when aiming
            // (almost) vertically the last value is kept, so the sprite doesn't flicker between steps.
            val ddx = j.aimX - j.x
            // With horizontal aim within 0.35 units, the last facing is kept, false by default, so
            // the sprite does not flip at each step when aiming almost straight up or down.
            val flip = if (abs(ddx) < TURN_MARGIN) (facingLeft[j.id] ?: false) else ddx < 0f
            facingLeft[j.id] = flip
            sprite(region, j.x, j.y + bobY, j.radius * 2f * SPRITE_SCALE, flip = flip, spin = spin, flash = j.flash > 0f)
            batch.setColor(Color.WHITE)
        }

        particles.drawNormal(batch)
    }

    private fun drawGlows() {
        // Everything here uses additive blending, except shadows, which switch to normal blending
        // and back. Nothing is drawn without the glow frame.
        val g = assets.frame("brillo") ?: return
        val world = server.world
        batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE)
        for (a in world.altars) {
            tint.set(ALTAR_GLOW).a = 0.5f + MathUtils.sin(clock * 4f) * 0.25f
            batch.color = tint
            centered(g, a.x, a.y + 0.1f, 2.6f)
        }
        for (s in world.groundWeapons) {
            tint.set(color(s.weapon.projectile.color)).a = 0.6f
            batch.color = tint
            centered(g, s.x, s.y, 1.3f)
        }
        for (p in world.projectiles) {
            // Airborne projectiles rise on a sine arc peaking at 1.6 units at mid-flight, with the
            // glow up to 1.4 times larger, while a shadow stays on the ground.
            val arc = if (p.airborne) MathUtils.sin(p.progress * PI.toFloat()) * 1.6f else 0f
            if (p.airborne) {
                // sombra en el suelo mientras vuela
                tint.set(0f, 0f, 0f, 0.5f)
                batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
                batch.color = tint
                centered(g, p.x, p.y, p.radius * 3f)
                batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE)
            }
            val scale = 1f + arc * 0.25f
            tint.set(color(p.weapon.projectile.color))
            batch.color = tint
            // A coloured halo 7 radii wide under a white core 2.5 radii wide.
            centered(g, p.x, p.y + arc, p.radius * 7f * scale)
            batch.color = Color.WHITE
            centered(g, p.x, p.y + arc, p.radius * 2.5f * scale)
        }
        // el fuego y la electricidad del suelo, solo en las celdas visibles y fuera del modo de bajos recursos
        val q = world.chemistry
        val iFire = game.content.indexOrNull("fuego")
        val iElectricity = game.content.indexOrNull("electricidad")
        // Cell glows are skipped entirely in low-spec mode; seed gives each cell its own phase.
        if (!lowSpec) for (y in visibleY0..visibleY1) for (x in visibleX0..visibleX1) {
            val seed = x * 31 + y * 17
            if (iFire != null && q.has(x, y, iFire)) {
                // Fire glow alpha pulses between 0.16 and 0.30.
                tint.set(EXPLOSION).a = 0.16f + (MathUtils.sin(clock * 13f + seed) * 0.5f + 0.5f) * 0.14f
                batch.color = tint
                centered(g, x + 0.5f, y + 0.6f, 2.2f)
            }
            // Electric cells blink off on one of every three steps of a 20 Hz clock, offset per
            // cell.
            if (iElectricity != null && q.has(x, y, iElectricity) && ((clock * 20f).toInt() + seed) % 3 != 0) {
                tint.set(ELECTRIC).a = 0.22f
                batch.color = tint
                centered(g, x + 0.5f, y + 0.5f, 1.7f)
            }
        }
        for (p in world.enemyProjectiles) {
            batch.color = color(p.color)
            centered(g, p.x, p.y, p.radius * 6f)
            batch.color = Color.WHITE
            centered(g, p.x, p.y, p.radius * 2.2f)
        }
        // los frascos: sombra en el suelo y brillo en el color de su líquido, arqueándose en el aire.
        for (f in world.flasks) {
            // f.index must be a valid index into flaskTypes.
            val def = flaskTypes[f.index]
            // Thrown flasks rise on an arc peaking at 1.8 units, with the shadow fixed at the
            // landing path.
            val arc = MathUtils.sin(f.progress * PI.toFloat()) * 1.8f
            tint.set(0f, 0f, 0f, 0.5f)
            batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
            batch.color = tint
            centered(g, f.x, f.y, 0.7f)
            batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE)
            batch.color = color(def.color)
            centered(g, f.x, f.y + arc, 1.4f)
            batch.color = Color.WHITE
            centered(g, f.x, f.y + arc, 0.5f)
        }
        // barriles: chispas si emiten algo y estela al volar
        for (b in world.barrels) {
            // Barrels that emit something glow with a random alpha from 0.25 to 0.55.
            if (b.def.emits != null) {
                tint.set(ELECTRIC).a = 0.25f + MathUtils.random(0f, 0.3f)
                batch.color = tint
                centered(g, b.x, b.y + 0.2f, 1.6f)
            }
            // The trail sits behind the barrel by 0.05 times its velocity.
            if (b.flying) {
                batch.color = MUZZLE_FLASH
                centered(g, b.x - b.vx * 0.05f, b.y - b.vy * 0.05f, 1.4f)
            }
        }
        // los enemigos electrocutados chispean, los prendidos respiran brasas y los congelados se escarchan.
        for (e in world.enemies) {
            // Electrocuted enemies spark on about 70 percent of frames at a random offset.
            if (e.electrocuted > 0f && MathUtils.randomBoolean(0.7f)) {
                batch.color = ELECTRIC
                centered(g, e.x + MathUtils.random(-0.2f, 0.2f), e.y + MathUtils.random(-0.2f, 0.2f), 1.2f)
            }
            if (e.burning > 0f) {
                tint.set(EXPLOSION).a = 0.4f + MathUtils.random(0f, 0.35f)
                batch.color = tint
                centered(g, e.x, e.y + 0.3f + MathUtils.sin(clock * 20f + e.id) * 0.1f, 1.1f)
            }
            if (e.frozen > 0f) {
                tint.set(0.75f, 0.92f, 1f, 0.55f)
                batch.color = tint
                centered(g, e.x, e.y, e.radius * 4f)
            }
        }
        // los cristales de experiencia brillan según su cantidad
        for (c in world.crystals) {
            // The glow grows with the square root of the amount: 25 gives 0.5 + 0.6 = 1.1, plus a
            // wobble of up to 0.06.
            val radius = 0.5f + sqrt(c.amount.toFloat()) * 0.12f + MathUtils.sin(clock * 6f + c.x) * 0.06f
            batch.color = Style.EXPERIENCE
            centered(g, c.x, c.y, radius * 2.2f)
            batch.color = Color.WHITE
            centered(g, c.x, c.y, radius * 0.7f)
        }
        // aura de los enemigos que explotan al morir: late con el reloj
        for (e in world.enemies) {
            if (e.def.explodesOnDeath > 0f) {
                // The pre-explosion aura pulses between 0.35 and 0.75 alpha, with a phase per
                // enemy id.
                tint.set(EXPLOSION).a = 0.35f + (MathUtils.sin(clock * 18f + e.id) * 0.5f + 0.5f) * 0.4f
                batch.color = tint
                centered(g, e.x, e.y, 1.3f)
            }
        }
        // los jugadores que cargan el arma brillan en el color del proyectil hacia donde apuntan.
        for (j in world.players.values) {
            // A player without a weapon gets 0 here and is skipped below, so the weapon is
            // non-null after the check.
            val maxCharge = j.weapon?.trigger?.chargeTime ?: 0f
            if (!j.alive || j.chargeTime <= 0f || maxCharge <= 0f) continue
            val fraction = j.chargeTime / maxCharge
            val (ax, ay) = aimDirection(j)
            // Glow alpha grows from 0.5 to 1 as the charge fills.
            tint.set(color(j.weapon!!.projectile.color)).a = 0.5f + fraction * 0.5f
            batch.color = tint
            // con la carga completa, un destello extra parpadeante
            val flash = fraction >= 1f && (clock * 12f).toInt() % 2 == 0
            // The glow grows from 0.4 to 2.0 units, and at full charge adds 0.4 more on every
            // other 1/12-second step.
            centered(g, j.x + ax * 0.7f, j.y + ay * 0.7f, 0.4f + fraction * 1.6f + if (flash) 0.4f else 0f)
        }
        particles.drawBright(batch)
        // los destellos se apagan y crecen a medida que se consumen
        for (e in effects) {
            // t runs from 1 to 0, and alpha is t times the flashes setting.
            val t = e.health / e.duration
            tint.set(e.color).a = t * game.settings.flashes
            batch.color = tint
            // grows from 1.0× to 1.4× the size as it fades.
            centered(g, e.x, e.y, e.size * (1.4f - 0.4f * t))
        }

        // Colour and blend mode are restored because the stage draws through the same batch.
        batch.color = Color.WHITE
        batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * An oval 2.6 radii wide and 0.9 radii tall, from 1.5 to 0.6 radii below the centre.
     */
    private fun shadow(r: TextureRegion, x: Float, y: Float, radius: Float) {
        // óvalo bajo el cuerpo, algo más ancho que el radio
        batch.draw(r, x - radius * 1.3f, y - radius * 1.15f - radius * 0.35f, radius * 2.6f, radius * 0.9f)
    }

    private fun centered(r: TextureRegion, x: Float, y: Float, side: Float) =
        batch.draw(r, x - side / 2f, y - side / 2f, side, side)

    /**
     * Draws a square centred on (x, y), rotated about its centre and mirrored by a negative x
     * scale. A flash adds two more additive copies to whiten it, only when blinking is on.
     */
    private fun sprite(
        r: TextureRegion,
        x: Float,
        y: Float,
        side: Float,
        flip: Boolean = false,
        spin: Float = 0f,
        flash: Boolean = false,
    ) {
        val half = side / 2f
        val sx = if (flip) -1f else 1f
        batch.draw(r, x - half, y - half, half, half, side, side, sx, 1f, spin)
        if (flash && blinking) {
            batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE)
            batch.draw(r, x - half, y - half, half, half, side, side, sx, 1f, spin)
            batch.draw(r, x - half, y - half, half, half, side, side, sx, 1f, spin)
            batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        }
    }

    /**
     * A 0.8-wide dark bar with the health part drawn over it; the fraction is clamped to 0..1.
     */
    private fun enemyHealthBar(x: Float, y: Float, fraction: Float) {
        shapes.color = HUD_BACKGROUND
        shapes.rect(x - 0.4f, y, 0.8f, 0.1f)
        shapes.color = Style.HEALTH
        shapes.rect(x - 0.4f, y, 0.8f * fraction.coerceIn(0f, 1f), 0.1f)
    }

    /**
     * Each colour string is parsed once and cached, so callers share one Color object and must
     * copy it before changing it, as fillWeaponCard does.
     */
    private fun color(hex: String): Color = colorCache.getOrPut(hex) { Color.valueOf(hex) }

    /**
     * The batch comes from game and is not disposed here.
     */
    override fun dispose() {
        shapes.dispose()
        colorBlindness.dispose()
        stage.dispose()
    }

    private fun drawMinimapPoint(
        ox: Float,
        scale: Float,
        oy: Float,
        x: Float,
        y: Float,
        c: Color,
        side: Float,
    ) {
        shapes.setColor(c)
        shapes.rect(ox + x * scale - side / 2, oy + y * scale - side / 2, side, side)
    }

    private fun pressed(
        i: Input,
        c: Controls,
        a: InputAction,
    ): Boolean = i.isKeyPressed(c.keyCode(a))

    private fun justPressed(
        i: Input,
        c: Controls,
        a: InputAction,
    ): Boolean = i.isKeyJustPressed(c.keyCode(a))

    // Writes one vertex (position, packed white tint with alpha, texture coordinates) at index i.
    private fun drawChemistryPoint(
        v: FloatArray,
        i: Int,
        px: Float,
        py: Float,
        a: Float,
        u: Float,
        vv: Float,
    ) {
        v[i] = px
        v[i + 1] = py
        // White tint with only the alpha set, so the texture keeps its colours and just fades at
        // the corners.
        v[i + 2] = Color.toFloatBits(1f, 1f, 1f, a)
        v[i + 3] = u
        v[i + 4] = vv
    }

    /**
     * A fading corpse: id is its frame name, side its size in world units, flip mirrors it, and
     * health counts down from REMAINS_DURATION.
     */
    private class Remains(
        val id: String,
        val x: Float,
        val y: Float,
        val side: Float,
        val flip: Boolean,
        var health: Float = REMAINS_DURATION,
    )

    private companion object {
        /**
         * Id used both to connect and to address every command.
         */
        const val LOCAL_PLAYER = 1
        /**
         * Sprites are drawn 1.45 times the body diameter: a radius of 0.4 gives a 1.16-unit side.
         */
        const val SPRITE_SCALE = 1.45f
        /**
         * The world view is 40 wide, with VIEW_HEIGHT 23 tall.
         */
        const val VIEW_WIDTH = 40f
        const val NOTICES_HEIGHT = 184f
        const val HINT_HEIGHT = 64f
        private val DODGE_BACKGROUND = Color(0f, 0f, 0f, 0.55f)
        private val DODGE_READY: Color = Color.valueOf("8fd1ffff")
        private val DODGE_CHARGING: Color = Color.valueOf("4a6a88ff")
        /**
         * Weapon card sizes in stage units; the inner width is 276 after padding.
         */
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
        const val VIEW_HEIGHT = 23f
        /**
         * Alpha indexed by how many of the four cells around a corner hold the element, from 0 to
         * 4.
         */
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
        /**
         * Corpses last 0.35 s.
         */
        const val REMAINS_DURATION = 0.35f
        const val MINIMAP_WIDTH = 180f
        private val MINIMAP_BACKGROUND = Color.valueOf("0b0810cc")
        private val MINIMAP_OBJECT = Color.valueOf("8a8a92ff")
        private val MINIMAP_VIEW = Color.valueOf("ffffff80")
        /**
         * About one cell in this many gets a decoration.
         */
        const val DECO_DENSITY = 31
        /**
         * Seconds an attack lean lasts.
         */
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
