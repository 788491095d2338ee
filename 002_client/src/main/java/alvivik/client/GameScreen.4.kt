package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.FitViewport
import ktx.app.KtxScreen
import alvivik.server.GameServer
import alvivik.server.Player
import alvivik.server.Tutorial

class GameScreen(private val game: AlvivikGame) : KtxScreen {
    private lateinit var server: GameServer
    private var state: State
    private var tutorial: Tutorial? = null
    private lateinit var viewport: FitViewport
    private val stage: Stage
    private val layer: Table
    private val notices: VerticalGroup
    private val floaters: Group
    private val indicator: Label
    private var clock = 0f
    private var awaitRelease = false
    private val mouse = Vector2()

    private enum class State { PLAYING, PAUSED, DEAD, CHOOSING, TUTORIAL_END, GIVING_FEEDBACK }

    private fun updateIndicator(j: Player) {
        val w = server.world
        val altar = w.altars.firstOrNull { j.distance2(it.x, it.y) < 1.8f * 1.8f }
        // Picks the nearest ground weapon first, then keeps it only within 1.3 units. Squared
        // distances are compared, so 1.3 * 1.3 = 1.69.
        val c = w.groundWeapons.minByOrNull { j.distance2(it.x, it.y) }?.takeIf { j.distance2(it.x, it.y) < 1.3f * 1.3f }
        val text: String
        val ready: Boolean
        val cx: Float
        val cy: Float
        when {
            state != State.PLAYING || !j.alive -> { text = ""; ready = false; cx = 0f; cy = 0f }
            // Altars are checked before weapons, so standing near both always shows the altar
            // prompt.
            altar != null -> {
                // Fusing needs every weapon slot filled; otherwise the prompt is shown in gray as
                // not ready.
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
        if (text.isEmpty()) return

        indicator.setText(text)
        indicator.setColor(if (ready) Style.GOLD else Style.GRAY)
        mouse.set(cx, cy)
        viewport.project(mouse)
        // The project() result has its origin at the bottom left, but screenToStageCoordinates
        // expects a top-left origin, so y is flipped in between. Without the flip the label would
        // mirror vertically on screen.
        mouse.y = Gdx.graphics.height - mouse.y
        stage.screenToStageCoordinates(mouse)
        indicator.pack()
        // Bobs by ±3 stage units; sin(clock * 4) repeats about every 1.57 s.
        indicator.setPosition(mouse.x - indicator.width / 2f, mouse.y + MathUtils.sin(clock * 4f) * 3f)
    }
    private fun notify(text: String, color: Color, big: Boolean = false, style: String? = null, duration: Float? = null) {
        val l = Label(text, skin, style ?: if (big) "grande" else "default")
        l.color = color
        // Starts fully transparent so the fade-in below goes from 0 to the given color.
        l.color.a = 0f
        // Once every notice has faded out, drop the old ones before adding the new one
        if (notices.children.all { it.color.a == 0f && !it.hasActions() }) notices.clearChildren()
        l.addAction(
            Actions.sequence(
                Actions.fadeIn(0.15f),
                Actions.delay(duration ?: if (big) 2.2f else 1.8f),
                Actions.fadeOut(0.5f),
            ),
        )
        notices.addActorAt(0, l)
        // New notices go in at index 0, so the oldest are at the end, and those are trimmed to
        // keep at most 4.
        while (notices.children.size > 4) notices.removeActorAt(notices.children.size - 1, false)
    }
    private fun floater(text: String, x: Float, y: Float, color: Color) {
        // Past 30 live floaters, new ones are dropped. Each removes itself after its 0.9 s fade,
        // so the count goes back down.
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
    private fun tierColor(m: Int, frenzy: Boolean) =
        if (frenzy) if (blinking && (clock * 8f).toInt() % 2 != 0) Color.WHITE else Style.OVERFLOW
        else when {
            // Tiers: m up to 1 is white, 2 to 3 gold, 4 to 5 EXPLOSION, and 6 or more CHAOS.
            m <= 1 -> Color.WHITE
            m <= 3 -> Style.GOLD
            m <= 5 -> EXPLOSION
            else -> Style.CHAOS
        }
    private fun pauseGame() {
        state = State.PAUSED
        game.useCrosshair(false)
        showLayer(pausePanel())
    }
    private fun resumeGame() {
        state = State.PLAYING
        layer.isVisible = false
        layer.clearChildren()
        awaitRelease = true
        game.useCrosshair(true)
    }
    private fun showLayer(panel: Table) {
        layer.clearChildren()
        layer.background = skin.newDrawable("blanco", VEIL)
        layer.add(panel)
        layer.isVisible = true
        panel.apply {
            // A Table ignores scale and rotation unless transform is on, so the 0.96 to 1 scale-in
            // would otherwise have no visible effect.
            isTransform = true
            setOrigin(Align.center)
            color.a = 0f
            setScale(0.96f)
            addAction(Actions.parallel(Actions.fadeIn(0.18f), Actions.scaleTo(1f, 1f, 0.18f, Interpolation.pow2Out)))
        }
    }
    private fun pausePanel() = Table(skin).apply {
        fun keyCode(k: Controls, a: InputAction): String = keyLabel(game, k.keyCode(a))

        background = skin.getDrawable("panel")
        pad(28f, 48f, 28f, 48f)
        add(label(game, game.text("pausa.titulo"), "grande")).padBottom(20f).row()
        defaults().width(300f).height(50f).padBottom(10f)
        add(button(game, game.text("pausa.continuar")) { resumeGame() }).row()
        if (tutorial != null)
            add(button(game, game.text("tutorial.saltar")) {
                game.settings.tutorialSeen = true
                newRun()
            }).row()
        else
            add(button(game, game.text("pausa.reiniciar")) { newRun() }).row()
        add(button(game, game.text("pausa.opciones")) {
            // The options panel's back action rebuilds a fresh pause panel rather than reusing
            // this one.
            showLayer(game.optionsPanel { showLayer(pausePanel()) })
        }).row()
        add(button(game, game.text("hud.pause.feedback", "key" to keyLabel(game, game.settings.controls.keyCode(InputAction.FEEDBACK)))) { openFeedback() }).row()
        add(button(game, game.text("pausa.menu")) { exitToMenu() }).row()
        val k = game.settings.controls
        add(
            label(
                game,
                game.text(
                    "hud.pause.controls",
                    "move" to listOf(InputAction.UP, InputAction.LEFT, InputAction.DOWN, InputAction.RIGHT).joinToString("") { keyCode(k, it) },
                    "dodge" to keyCode(k, InputAction.DODGE),
                    "kick" to keyCode(k, InputAction.KICK),
                    "interact" to keyCode(k, InputAction.INTERACT),
                    "previous" to keyCode(k, InputAction.PREVIOUS_WEAPON),
                    "next" to keyCode(k, InputAction.NEXT_WEAPON),
                ),
                "pequena",
            ).also { it.setAlignment(Align.center) },
        ).width(560f).height(60f).padTop(16f).row()
        val j = localPlayer()
        if (j != null && j.cards.isNotEmpty()) {
            val defs = game.content.cards.associateBy { it.id }
            val scroll = Table(skin).apply {
                defaults().left().padBottom(4f)
                for ((id, n) in j.cards) {
                    // Card ids with no matching definition are skipped.
                    val c = defs[id] ?: continue
                    add(Label(c.name + if (n > 1) "  x$n" else "", skin, "pequena").apply { color = Style.rarityColor(c.rarity) }).width(190f)
                    add(Label(c.description, skin, "pequena").apply { setWrap(true) }).width(360f).row()
                }
            }
            add(label(game, game.text("hud.pause.cards", "n" to j.level), "pequena")).padTop(10f).row()
            // Horizontal scrolling is off; long lists only scroll vertically within the 140-unit
            // height.
            add(ScrollPane(scroll, skin).apply { setScrollingDisabled(true, false) }).width(560f).height(140f).padTop(6f)
        }
    }
}
