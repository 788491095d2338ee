package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.utils.viewport.FitViewport
import ktx.app.KtxScreen
import alvivik.server.GameServer
import alvivik.server.Tutorial
import alvivik.shared.content.CardDef
import alvivik.shared.content.FlaskDef

class GameScreen(private val game: AlvivikGame) : KtxScreen {

    private val batch get() = game.batch
    private val assets get() = game.assets
    private val skin get() = game.style.skin
    /**
     * Blinking is off when the flashes setting is below 0.5.
     */
    private val blinking get() = game.settings.flashes >= 0.5f
    private val lowSpec get() = game.settings.lowPerformance

    private lateinit var server: GameServer
    private lateinit var camera: OrthographicCamera
    private lateinit var viewport: FitViewport
    private lateinit var flaskTypes: List<FlaskDef>
    private lateinit var effects: ArrayList<Effect>
    var selectedFlask = 0
    private var clock = 0f
    private var previousHealth = 0f
    private var cameraX = 0f
    private var cameraY = 0f
    private var offerShown: List<CardDef>? = null

    private lateinit var bolts: ArrayList<Bolt>
    private lateinit var particles: Particles
    private lateinit var remains: ArrayList<Remains>
    private lateinit var lunges: HashMap<Int, Float>

    private var runTime = 0f
    private var kills = 0
    private var runFusions = 0

    private lateinit var stage: Stage
    private lateinit var healthBar: ProgressBar
    private lateinit var healthText: Label
    private lateinit var levelText: Label
    private lateinit var experienceBar: ProgressBar
    private lateinit var shieldText: Label
    private lateinit var cardIcons: Table
    private lateinit var cardsSignature: String
    private lateinit var chaosBar: ProgressBar
    private lateinit var windowBar: ProgressBar
    private lateinit var multiplierText: Label
    private lateinit var chaosText: Label
    private lateinit var pointsText: Label

    private lateinit var weaponCards: Array<Table>
    private lateinit var weaponsSignature: String
    private lateinit var flaskSlots: Array<Table>
    private lateinit var flasksHud: Table
    private lateinit var flasksSignature: String
    private lateinit var chargesText: Array<Label>
    private lateinit var chargesBar: Array<ProgressBar>
    private lateinit var notices: VerticalGroup
    private lateinit var floaters: Group

    private lateinit var indicator: Label
    private lateinit var layer: Table
    private var tutorial: Tutorial? = null
    private lateinit var tutorialPanel: Table
    private lateinit var tutorialSignature: String
    private lateinit var hintText: Label

    private var frenzyPending = false
    private var currentDeathPanel: Table? = null
    private var runClosed = false

    /**
     * Inicia una partida nueva, con o sin tutorial segun [withTutorial].
     */
    fun newRun(withTutorial: Boolean = false) {
        quit()
        runClosed = false
        currentDeathPanel = null
        server =
            // En el tutorial, la semilla es la hora: cada corrida es distinta.
            if (withTutorial) GameServer.local(System.nanoTime(), 40, 23)
            else GameServer.local()
        val j = server.connect(1)
        if (System.getProperty("alvivik.inmortal") == "true") {
            // Health is refilled after raising the maximum, so the run starts at full health.
            j.maxHealth = 1_000_000f; j.health = j.maxHealth
        }
        tutorial = if (withTutorial) {
            Tutorial(server, 1).apply {
                prepare()
                // Prueba interna: arranca en una etapa concreta.
                System.getProperty("alvivik.tutorial.etapa")?.toIntOrNull()
                    ?.let(::jumpTo)
            }
        } else null
        // Sin tutorial, la sala se genera aqui.
        if (!withTutorial) server.world.generateRoom()
        tutorialSignature = ""
        hintText.clearActions(); hintText.color.a = 0f
        frenzyPending = false
        // The viewport always spans 40 by 23 world units, with letterboxing to keep that aspect.
        viewport = com.badlogic.gdx.utils.viewport.FitViewport(
            40f, 23f, camera,
        )
        server.world.players[1]?.let {
            cameraX = it.x
            cameraY = it.y
        }
        offerShown = null
        bolts.clear()
        // A new viewport has no screen size until update; passing true also centres the camera on
        // it.
        viewport.update(
            com.badlogic.gdx.Gdx.graphics.width,
            com.badlogic.gdx.Gdx.graphics.height, true,
        )
        effects.clear()
        particles.cleanUp()
        remains.clear()
        lunges.clear()
        notices.clearChildren()
        floaters.clearChildren()
        previousHealth = 100f
        selectedFlask = 0
        runTime = 0f
        kills = 0
        runFusions = 0
        // Any real weapon signature contains "|", so "" forces the weapon cards to be filled on
        // the first updateHud.
        weaponsSignature = ""
        // "-" never equals a joined flask list (an empty list joins to ""), so the first updateHud
        // always rebuilds the flask dock.
        flasksSignature = "-"
        // This runs last, after every piece of per-run state has been reset.
        resumeGame()
    }

    /** Arma el HUD. */
    private fun buildHud() {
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
        up.add(health).left().top().width(360f)
        up.add(chaos).expandX().top()
        // Equal fixed widths on both corners keep the chaos block centred on screen.
        up.add(points).right().top().width(360f)

        // Slots de arma, pegados a la izquierda del dock.
        val weapons = Table()
        weaponCards.forEach { weapons.add(it).width(300f).height(132f).left().bottom().padRight(10f) }

        // Slots de frasco: icono, nombre, cargas y barra.
        flaskTypes.forEachIndexed { i, l ->
            flaskSlots[i].let { slot ->
                slot.pad(6f, 10f, 6f, 10f)
                // A flask with no icon shows a plain swatch tinted with its color.
                val icon = iconImage(l.id) ?: Image(skin.newDrawable("blanco", color(l.color)))
                slot.add(icon).size(20f).padRight(6f)
                slot.add(Label("${i + 1} ${l.name}", skin, "pequena")).left().row()
                slot.add(chargesText[i]).colspan(2).left().row()
                slot.add(chargesBar[i]).colspan(2).width(84f).padTop(2f)
            }
        }
        // Dock de abajo: armas a la izquierda, frascos a la derecha.
        val down = Table()
        down.add(weapons).left().bottom()
        // This empty expanding cell pushes the flasks to the right edge.
        down.add().expandX()
        down.add(flasksHud).right().bottom()

        hud.add(up).growX().row()
        hud.add(tutorialPanel).top().padTop(10f).row()
        // Noticias bajo la franja superior.
        hud.add(notices.top()).top().padTop(24f).height(184f).row()
        // This expanding empty row pushes the hint and the dock to the bottom.
        hud.add().expand().row()
        hud.add(hintText).width(720f).height(64f).padBottom(12f).row()
        hud.add(down).growX()

        // These actors are added after the HUD so they draw above it, with layer on top.
        stage.addActor(floaters)
        stage.addActor(indicator)
        stage.addActor(layer)
    }

    private fun updateHud() {
        // With no local player the HUD is left as it was.
        val j = localPlayer() ?: return
        // setRange runs only when max health changes, so an unchanged maximum costs nothing per
        // frame.
        if (healthBar.maxValue != j.maxHealth) healthBar.setRange(0f, j.maxHealth)
        // Health is clamped at zero so the bar and text never show a negative value after a lethal
        // hit.
        healthBar.value = j.health.coerceAtLeast(0f)
        healthText.setText("${j.health.coerceAtLeast(0f).toInt()}/${j.maxHealth.toInt()}")
        levelText.setText(game.text("hud.level.short", "n" to j.level))
        // Experience is a fraction of what the current level requires, e.g. 30 of 120 gives 0.25.
        experienceBar.value = j.experience / server.progression.required(j.level)
        shieldText.setText(
            if (j.upgrades.maxShield > 0) game.text("hud.shield", "n" to j.shield) else "",
        )
        shieldText.color = if (j.shield > 0) Style.EXPERIENCE else Style.DARK_GRAY
        // Los iconos se vuelven a armar solo cuando la mano cambia.
        val cardsSig = j.cards.entries.joinToString { "${it.key}=${it.value}" }
        if (cardsSig != cardsSignature) { cardsSignature = cardsSig; fillIcons(j) }

        val c = server.world.chaos
        val m = c.multiplier
        multiplierText.setText("x$m")
        multiplierText.color = tierColor(m, c.inFrenzy)
        // En desborde, la barra cambia de estilo y el texto parpadea.
        chaosBar.style = skin.get(
            if (c.inFrenzy) "desbordamiento" else "caos", ProgressBar.ProgressBarStyle::class.java,
        )
        chaosBar.value = if (c.enabled) c.progress() else 0f
        windowBar.value = c.window()
        chaosText.setText(if (c.inFrenzy) game.text("hud.frenzy") else game.text("hud.chaos"))
        chaosText.color =
            if (c.inFrenzy && blinking && (clock * 6f).toInt() % 2 == 0) Style.OVERFLOW else Style.GRAY
        // The %,d format uses the default locale's grouping; where that is a comma it becomes a
        // dot, e.g. 1234567 -> "1,234,567" -> "1.234.567".
        pointsText.setText(String.format("%,d", c.score).replace(',', '.'))

        // Los slots de frasco solo se rearman cuando cambia el conjunto; el
        // seleccionado pasa al menor si ya no esta.
        val flasksSig = j.flasks.sorted().joinToString()
        if (flasksSig != flasksSignature) {
            flasksSignature = flasksSig
            flasksHud.clearChildren()
            // flaskSlots is indexed by flask id, so sorting keeps the dock in id order no matter
            // how j.flasks is ordered.
            j.flasks.sorted().forEach { i ->
                flasksHud.add(flaskSlots[i]).bottom().padLeft(8f)
            }
        }
        // If the player has no flasks, minOrNull is null and selectedFlask keeps its old value.
        if (selectedFlask !in j.flasks) j.flasks.minOrNull()?.let { selectedFlask = it }
        flaskTypes.forEachIndexed { i, l ->
            val charges = j.charges.getOrElse(i) { 0f }
            chargesText[i].setText("${charges.toInt()}/${l.charges}")
            chargesText[i].color = if (charges >= 1f) Color.WHITE else Style.DARK_GRAY
            // The bar shows progress toward the next charge: 2.4 of 3 shows "2/3" and 0.4; once
            // charges reach the maximum it stays full.
            chargesBar[i].value = if (charges >= l.charges) 1f else charges - charges.toInt()
            flaskSlots[i].background = skin.getDrawable(if (i == selectedFlask) "hueco-activo" else "hueco")
        }

        // Los dos slots de arma, con el equipado resaltado. Solo se rearman
        // cuando algo cambio, no cada cuadro.
        val signature = "${j.activeSlot}|${j.weapons.joinToString { "$it" }}"
        if (signature != weaponsSignature) {
            weaponsSignature = signature
            // This reads j.weapons[0] and j.weapons[1], so the player must always hold two weapon
            // entries.
            repeat(2) { slot ->
                fillWeaponCard(weaponCards[slot], j.weapons[slot], slot == j.activeSlot, slot)
            }
        }
        updateIndicator(j)
        updateTutorial()
    }
}
