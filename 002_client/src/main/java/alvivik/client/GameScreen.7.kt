package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.utils.viewport.FitViewport
import ktx.app.KtxScreen
import alvivik.server.GameEvent
import alvivik.server.GameServer
import alvivik.server.Tutorial
import alvivik.shared.content.CardDef

class GameScreen : KtxScreen {
    private val game: AlvivikGame
    private lateinit var server: GameServer
    private lateinit var viewport: FitViewport
    private val shapes = ShapeRenderer()
    private val colorBlindness = ColorBlindness()
    private val colors: List<Color>
    private val layerOrder: List<Int>
    private val events = ArrayList<GameEvent>()
    private val effects = ArrayList<Effect>()
    private val tint = Color()
    private var clock = 0f
    private var state = State.PLAYING
    private var deadTime = 0f
    private var heartbeat = 0f
    private var cameraX = 0f
    private var cameraY = 0f
    private var offerShown: List<CardDef>? = null
    private val bolts = ArrayList<Bolt>()
    private val particles: Particles
    private val remains = ArrayList<Remains>()
    private val lunges = HashMap<Int, Float>()
    private var runTime = 0f
    private val stage: Stage

    /** Tutorial progress; null when the level runs normally. */
    private var tutorial: Tutorial? = null

    /** Death overlay currently on screen, if any. */
    private var currentDeathPanel: Table? = null

    private enum class State { PLAYING, PAUSED, DEAD, CHOOSING, TUTORIAL_END, GIVING_FEEDBACK }
    private class Effect(val x: Float, val y: Float, val color: Color, val dimension: Float, val duration: Float) { var health = duration }
    private class Bolt(val x1: Float, val y1: Float, val x2: Float, val y2: Float, var health: Float = 0.18f)

    override fun resize(width: Int, height: Int) {
        viewport.update(width, height, true)
        // The UI scale may have changed in settings.
        scaleUi(stage, game.settings.uiScale)
        stage.viewport.update(width, height, true)
    }

    /** Pauses the game only if it is currently running. */
    fun pauseIfPlaying() {
        if (state == State.PLAYING) pauseGame()
    }

    /** Show the card offer and handle choosing a card with the number keys. */
    private fun updateChoice() {
        val player = localPlayer() ?: return
        val offer = player.offeredCards
        if (offer.isEmpty()) {
            if (state == State.CHOOSING) { offerShown = null; resumeGame() }
            return
        }
        // The identity check re-shows the panel when the player receives a new offer list while
        // the old one is still up.
        if (state == State.PLAYING || (state == State.CHOOSING && offer !== offerShown)) {
            state = State.CHOOSING
            offerShown = offer
            game.useCrosshair(false)
            showLayer(cardsPanel(player))
        }
        if (state == State.CHOOSING) {
            // Keys 1 to n map to offer indices 0 to n-1, which needs consecutive key codes from
            // NUM_1.
            for (n in offer.indices) if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + n)) chooseCard(n)
        }
    }

    override fun render(delta: Float) {
        clock += delta
        // A key press on the frame recorded in game.captureEndedAt is not also treated as a
        // feedback or Escape press.
        if (stage.keyboardFocus !is TextField &&
            game.captureEndedAt != com.badlogic.gdx.Gdx.graphics.frameId &&
            Gdx.input.isKeyJustPressed(game.settings.controls.keyCode(InputAction.FEEDBACK))) openFeedback()
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) &&
            game.captureEndedAt != com.badlogic.gdx.Gdx.graphics.frameId) when (state) {
            State.PLAYING -> pauseGame()
            State.PAUSED -> resumeGame()
            State.DEAD -> exitToMenu()
            // Escape does nothing while a card must be chosen or the tutorial end is shown.
            State.TUTORIAL_END, State.CHOOSING -> Unit
            State.GIVING_FEEDBACK -> closeFeedback()
        }
        if (state == State.PLAYING) readInput()
        updateChoice()

        // The world stays frozen while paused, at tutorial end and during feedback; it keeps
        // running while cards are offered.
        if (state != State.PAUSED && state != State.TUTORIAL_END && state != State.GIVING_FEEDBACK) {
            server.advance(delta)
            server.drainEvents(events)
            for (e in events) process(e)
            val tut = tutorial
            if (tut != null) {
                // The tutorial reads this frame's events before the list is cleared below.
                tut.update(events)
                if (tut.finished && state == State.PLAYING) finishTutorial()
            }
            events.clear()
            noticeDamage()

            effects.forEach { it.health -= delta }
            effects.removeAll { it.health <= 0f }
            bolts.forEach { it.health -= delta }
            bolts.removeAll { it.health <= 0f }
            remains.forEach { it.health -= delta }
            remains.removeAll { it.health <= 0f }
            // Positive lunge timers count down and clamp at zero so they get removed; negative
            // ones count up by delta.
            lunges.replaceAll { _, v -> if (v > 0f) (v - delta).coerceAtLeast(0f) else v + delta }
            lunges.values.removeAll { it == 0f }
            // Particle density: low-spec devices and the reduce-particles
            // setting cut it down.
            particles.factor = when {
                lowSpec -> 0.2f
                game.settings.reduceParticles -> 0.3f
                else -> 1f
            }
            ambience(delta)
            particles.update(delta)

            checkHints(delta)

            val player = localPlayer()
            player?.let { if (it.alive) runTime += delta }

            // Heartbeat while berserk.
            if (server.world.chaos.inFrenzy && player?.alive == true) {
                heartbeat -= delta
                // The heartbeat repeats every 0.5 s for as long as the frenzy lasts.
                if (heartbeat <= 0f) { heartbeat = 0.5f; assets.playSound("latido", 0.9f, cooldown = 0L) }
            } else heartbeat = 0f

            if (state == State.PLAYING && player != null && !player.alive) {
                deadTime += delta
                // The death panel appears 1.2 s after death. Reviving, or leaving PLAYING, resets
                // the timer.
                if (deadTime > 1.2f) {
                    state = State.DEAD
                    game.useCrosshair(false)
                    val panel = deathPanel(player)
                    showLayer(panel)
                    currentDeathPanel = panel
                }
            } else deadTime = 0f
        }

        val palette = game.settings.colorBlindPalette
        val correcting = colorBlindness.begin(palette)
        // Passing zero delta freezes animations while paused or giving feedback.
        draw(if (state == State.PAUSED || state == State.GIVING_FEEDBACK) 0f else delta)
        updateMusic(delta)

        updateHud()
        stage.viewport.apply()
        stage.act(delta); stage.draw()
        if ((state == State.PLAYING || state == State.PAUSED) && game.settings.minimap) drawMinimap()
        // Finish only if begin actually started colour correction.
        if (correcting) colorBlindness.finish(batch, palette)
    }

    private fun drawMinimap() {
        val world = server.world
        // The minimap is always 180 units wide. A 90-cell-wide world gives 2 units per cell, so 60
        // rows come out 120 tall.
        val scale = 180f / world.width
        val width = 180f
        val height = world.height * scale
        // Anchored to the top-right corner, 18 from the right edge and 104 from the top.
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
            // The last matching entry in layerOrder wins. Cells with no layer are left as
            // background.
            val layer = layerOrder.lastOrNull { q.has(x, y, it) } ?: continue
            // One shared Color is reused for every cell instead of allocating one per cell.
            shapes.color = tint.set(colors[layer]).apply { a = 0.75f }
            shapes.rect(ox + x * scale, oy + y * scale, scale, scale)
        }
        fun point(x: Float, y: Float, color: Color, dimension: Float) {
            shapes.color = color
            shapes.rect(ox + x * scale - dimension / 2f, oy + y * scale - dimension / 2f, dimension, dimension)
        }
        world.barrels.forEach { point(it.x, it.y, MINIMAP_OBJECT, 3f) }
        world.groundWeapons.forEach { point(it.x, it.y, Color.WHITE, 3f) }
        world.altars.forEach { point(it.x, it.y, Style.FUSION, 6f) }
        world.enemies.forEach { point(it.x, it.y, Style.RED, 3.5f) }
        // The player marker alternates white and gold every 0.25 s (clock × 4 flips parity four
        // times a second).
        localPlayer()?.let { point(it.x, it.y, if ((clock * 4f).toInt() % 2 == 0) Color.WHITE else Style.GOLD, 6f) }
        shapes.end()

        shapes.begin(ShapeRenderer.ShapeType.Line)
        shapes.color = MINIMAP_VIEW
        // Outlines a 40 × 23 world-unit view centred on the camera.
        shapes.rect(ox + (cameraX - 20f) * scale, oy + (cameraY - 11.5f) * scale, 40f * scale, 23f * scale)
        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    companion object {
        private val MINIMAP_BACKGROUND = Color(0f, 0f, 0f, 0.74f)
        private val MINIMAP_OBJECT = Color(0f, 1f, 0.9f, 1f)
        private val MINIMAP_VIEW = Color(1f, 1f, 1f, 0.7f)
    }
}
