package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import ktx.app.KtxScreen
import alvivik.client.Style.Companion.CHAOS
import alvivik.client.Style.Companion.DARK_GRAY
import alvivik.client.Style.Companion.EXPERIENCE
import alvivik.client.Style.Companion.GOLD
import alvivik.client.Style.Companion.GRAY
import alvivik.server.GameServer
import alvivik.server.Tutorial

class GameScreen(private val game: AlvivikGame) : KtxScreen {
    private enum class State { PLAYING, PAUSED, DEAD, CHOOSING, TUTORIAL_END, GIVING_FEEDBACK }

    private lateinit var server: GameServer
    private var state = State.PLAYING
    private val stage = Stage(game.viewport, game.batch)

    // ── TUTORIAL ────────────────────────────────────────────────────────────
    private var tutorial: Tutorial? = null
    private val tutorialPanel = Table().apply { pad(10f) }
    private var tutorialSignature = ""
    private var wasCelebrating = false

    // ── PISTAS CONTEXTUALES ─────────────────────────────────────────────────
    private val hintText = Label("", getSkin(), "pequena").apply {
        setWrap(true)
        setAlignment(Align.center)
        color.a = 0f
    }
    private var hintClock = 0f
    private var frenzyPending = false

    private val wheel: InputProcessor = object : InputAdapter() {
        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            // Scrolling is ignored outside PLAYING and returns false, so other processors can use
            // it. A positive amountY selects the next weapon.
            if (state != State.PLAYING) return false
            val player = localPlayer() ?: return false
            player.switchWeapon(if (amountY > 0) 1 else -1)
            return true
        }
    }

    private fun updateTutorial() {
        val t = tutorial
        val e = t?.phase
        // Visibility is set before the early returns, so the panel also hides when the tutorial
        // ends or the game leaves PLAYING.
        tutorialPanel.isVisible = e != null && state == State.PLAYING
        val tutorial = t ?: return
        e ?: return
        val avanzado = minOf(tutorial.travelled.toInt(), 10)
        // The signature covers only what the panel shows, so the panel is rebuilt only when
        // something visible changes. Movement is capped at 10, so walking further does not rebuild
        // it every frame.
        val firma = "${tutorial.index}|${tutorial.celebrating}|" +
            e.objectives.joinToString { o -> if (tutorial.done(o)) "+" else "-" } +
            "|$avanzado|${tutorial.kills}"
        if (firma == tutorialSignature) return
        // The "well done" text is taken only when celebrating starts, so the title stays the same
        // for the whole celebration.
        if (tutorial.celebrating && !wasCelebrating) wellDoneText = game.text("tutorial.bien")
        wasCelebrating = tutorial.celebrating
        tutorialSignature = firma
        val k = keys()
        tutorialPanel.clearChildren()
        tutorialPanel.background = getSkin().getDrawable("hueco")
        tutorialPanel.pad(10f, 18f, 12f, 18f)
        val title = if (tutorial.celebrating) wellDoneText
            else game.text("tutorial.${e.id}.titulo", e.id)
        val header = Label("${tutorial.index + 1}/${tutorial.phases.size} · $title",
            getSkin(), "grande").apply { color = if (tutorial.celebrating) EXPERIENCE else GOLD }
        tutorialPanel.add(header).left().row()
        tutorialPanel.add(Label(game.text("tutorial.${e.id}.texto", "", *k), getSkin())
            .apply { setWrap(true) }).width(600f).left().padTop(4f).row()
        for (objetivo in e.objectives) {
            val hecho = tutorial.done(objetivo)
            // Movement objectives count up to 10 and all others count kills up to 3. For example,
            // 4 tiles travelled reads as n=4, total=10.
            val args = k + arrayOf<Pair<String, Any>>(
                "n" to if (objetivo == Tutorial.Objective.MOVE) avanzado else tutorial.kills,
                "total" to (if (objetivo == Tutorial.Objective.MOVE) 10 else 3),
                "m" to 3)
            val fila = Table()
            fila.add(Image(getSkin().newDrawable("blanco",
                if (hecho) EXPERIENCE else DARK_GRAY))).size(12f).padRight(10f)
            fila.add(Label(game.text("tutorial.obj.${objetivo.name.lowercase()}", objetivo.name, *args),
                getSkin()).apply { color = if (hecho) EXPERIENCE else Color.WHITE }).left()
            tutorialPanel.add(fila).left().padTop(6f).row()
        }
        tutorialPanel.add(Label(game.text("tutorial.pie"), getSkin(), "pequena")
            .apply { color = GRAY; setWrap(true) }).width(600f).left().padTop(8f)
    }

    private var wellDoneText = ""

    private fun finishTutorial() {
        // The tutorial is marked as seen as soon as it ends, even if the player leaves from the
        // end panel.
        game.settings.tutorialSeen = true
        state = State.TUTORIAL_END
        game.useCrosshair(false)
        showLayer(tutorialEndPanel())
    }

    private fun tutorialEndPanel(): Table {
        val c = game.content
        val root = Table(getSkin()).apply {
            background = getSkin().getDrawable("panel"); pad(30f, 50f, 30f, 50f)
        }
        root.add(label(game, game.text("tutorial.fin.titulo"), "titulo")
            .apply { color = GOLD }).row()
        root.add(label(game, game.text("tutorial.fin.texto"))).padTop(10f).row()
        // Un resumen de TODO lo que enseña, en una línea por bloque.
        val contenidos = game.text("tutorial.fin.lista",
            "recetas" to c.fusions.size, "cartas" to c.cards.size,
            "enemigos" to c.enemies.size, "objetos" to c.barrels.size)
        val lista = Table()
        // Each non-blank line of the summary text becomes its own bullet.
        for (linea in contenidos.lines().filter { it.isNotBlank() }) {
            lista.add(Image(getSkin().newDrawable("blanco", CHAOS))).size(8f).padRight(12f)
            lista.add(label(game, linea).apply { setWrap(true) }).width(560f).left().padBottom(6f).row()
        }
        root.add(lista).padTop(14f).row()
        root.add(label(game, game.text("tutorial.fin.opinar", *keys()), "pequena").apply {
            color = GRAY; setWrap(true); setAlignment(Align.center)
        }).width(600f).padTop(12f).row()
        val row = Table().apply {
            defaults().height(50f).pad(6f)
            add(button(game, game.text("tutorial.fin.jugar")) { newRun() }).width(260f)
            add(button(game, game.text("tutorial.fin.repetir")) { newRun(withTutorial = true) }).width(240f)
            add(button(game, game.text("muerte.menu")) { game.goToMenu() }).width(160f)
        }
        root.add(row).padTop(22f)
        return root
    }

    private fun checkHints(delta: Float) {
        if (tutorial != null || !game.settings.hints || state != State.PLAYING) return
        hintClock -= delta
        if (hintClock > 0f || hintText.hasActions()) return
        // The clock is reset before the player checks, so hints are looked for at most every 0.4
        // s, even while there is no player or the player is dead. No check runs while a hint is
        // still fading.
        hintClock = 0.4f
        val player = localPlayer() ?: return
        if (!player.alive) return
        val j = player
        val mundo = server.world
        val vistas = game.settings.seenHints
        val candidatas = sequence {
            if (frenzyPending) yield("frenesi")
            if (j.health < j.maxHealth * 0.35f) yield("vida_baja")
            if (mundo.groundWeapons.any { j.distance2(it.x, it.y) < 36f }) yield("arma_suelo")
            for (b in mundo.barrels) if (checkHintsVisible(b.x, b.y)) OBJECT_HINTS[b.def.id]?.let { yield(it) }
            for (e in mundo.enemies) if (checkHintsVisible(e.x, e.y) && e.def.id in ENEMY_HINTS) yield(e.def.id)
        }
        // Se toma, por orden de prioridad, la primera candidata que aún no salió.
        val elegida = candidatas.firstOrNull { it !in vistas }
        // El frenesí deja de estar pendiente si ya se vio o si es la pista elegida.
        if (frenzyPending && ("frenesi" in vistas || elegida == "frenesi")) frenzyPending = false
        // A hint with no text is skipped without being marked as seen.
        if (elegida == null || !game.texts.has("pista.$elegida")) return
        game.settings.showHint(elegida)
        hintText.setText(game.text("pista.$elegida", *keys()))
        // Alpha is reset so the fade-in always starts from invisible.
        hintText.color.a = 0f
        hintText.addAction(Actions.sequence(
            Actions.fadeIn(0.3f), Actions.delay(7f), Actions.fadeOut(0.6f)))
    }

    override fun show() {
        // The stage comes first, so UI widgets get input before the wheel handler changes weapons.
        Gdx.input.inputProcessor = InputMultiplexer(stage, wheel)
        // The crosshair comes back only when returning to an active game, not to a menu or
        // overlay.
        if (state == State.PLAYING) game.useCrosshair(true)
    }

    override fun hide() = game.useCrosshair(false)

}
