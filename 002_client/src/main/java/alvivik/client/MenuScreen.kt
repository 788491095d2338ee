/*
 * Shows the main menu over an animated background and routes the player through first-launch
 * prompts before the main panel. The constructor builds a fixed layout: a centre container that
 * holds one swappable panel, an update notice and a footer. `display` swaps panels with a short
 * slide-in. On `show`, `next` asks for statistics permission, then offers pending crash reports,
 * then opens the main panel. Each frame `render` handles the Escape and feedback keys, draws a
 * tiled floor and additive embers with the shared batch, and then draws the stage on top.
 */
package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions.color
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn
import com.badlogic.gdx.scenes.scene2d.actions.Actions.forever
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy
import com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import ktx.app.KtxScreen
import alvivik.shared.ranking.Feedback

/**
 * Main menu. Embers drift over a darkened floor behind the interface.
 */
class MenuScreen(private val game: AlvivikGame) : KtxScreen {

    /**
     * The stage shares `game.batch`, which `render` also uses for the background before the stage
     * draws.
     */
    private val stage = Stage(ExtendViewport(1280f, 720f), game.batch)
    /**
     * Holds exactly one panel at a time; `display` replaces its actor.
     */
    private val center = Container<Table>()

    /** Seventy embers drifting upward behind the interface. */
    private val embers = Array(70) { Ember() }
    /**
     * A single Color reused for every ember each frame, so drawing creates no new Color.
     */
    private val tint = Color()

    /**
     * True only after `showMain` completes; `display` clears it, so Escape in `render` acts only
     * on other panels.
     */
    private var onMainPanel = false

    init {
        val root = Table().also { it.setFillParent(true) }
        stage.addActor(root)

        root.add(center).expand().fill().row()

        // Notice shown when an update is available.
        root.add(UpdateNotice(game)).padBottom(6f).row()
        // Cleanup runs on every construction, while the check runs only if the setting allows it.
        Updater.cleanUp()
        if (game.settings.checkUpdates) Updater.check()

        val footer = Table()
        footer.add(game.button(game.text("menu.creditos")) {
            display(game.creditsPanel { showMain() })
        }).width(150f).height(36f)

        // `giveFeedback` is a getter with no backing field, so it can be read here before its
        // declaration, and each read builds a new Label.
        footer.add(giveFeedback).expandX().center()

        footer.add(
                game.label(Version.visible, "pequena").apply { setColor(Style.DARK_GRAY) }
        ).right()

        root.add(footer).growX().pad(0f, 14f, 10f, 14f)

        // Gives the centre a panel at once; `show` may replace it through `next`.
        showMain()
    }
    private val giveFeedback: Label
        get() = game.label(
                game.text("menu.opinar", "opinar" to keyLabel(game, game.settings.controls.keyCode(InputAction.FEEDBACK))),
                "pequena"
        ).apply { setColor(Style.GRAY) }

    /**
     * Limits the crash-report offer to once per screen instance; after that, `next` goes straight
     * to the main panel even if reports remain.
     */
    private var crashesAsked = false

    /**
     * On first launch asks for permission to collect statistics, then offers to send any
     * pending crash reports once. Otherwise, shows the main menu.
     */
    internal fun next() {
        // A null value means the player has not yet answered; the panel's callback calls `next`
        // again so the chain continues.
        if (game.settings.stats == null) {
            display(game.statsPermissionPanel { next() })
            return
        }
        val crashes = CrashReports.pending()
        if (!crashesAsked && crashes.isNotEmpty()) {
            crashesAsked = true
            display(game.crashesPanel(crashes) { next() })
            return
        }
        showMain()
    }

    private fun feedback() {
        val feedback = Feedback(Version.full, "")
        display(game.feedbackPanel(feedback) { showMain() })
    }

    internal fun showMain() {
        val table = Table()

        // The title. Each letter bobs and cycles colour with a delay based on its position,
        // so that they do not move as one.
        val title = Table()
        game.text("menu.ui.title").forEachIndexed { index, letter ->
            val glyph = game.label(letter.toString(), "titulo").apply { setColor(Style.GOLD) }
            // For example, the letter at index 3 starts bobbing after 0.39 s and starts its colour
            // cycle after 0.78 s.
            val offset = index * 0.13f
            glyph.addAction(sequence(delay(offset), forever(
                    sequence(moveBy(0f, 6f, 0.5f, Interpolation.sine),
                            moveBy(0f, -6f, 0.5f, Interpolation.sine)))))
            glyph.addAction(sequence(delay(offset * 2), forever(
                    sequence(
                            color(Style.CHAOS, 1.6f, Interpolation.sine),
                            color(Style.OVERFLOW, 1.6f, Interpolation.sine),
                            color(Style.GOLD, 1.6f, Interpolation.sine)
                    ))))
            title.add(glyph)
        }
        table.add(title).row()
        table.add(game.label(game.text("menu.frase"), "pequena").apply { setColor(Style.GRAY) })
                .padTop(6f).padBottom(44f).row()

        // These defaults apply only to cells added after this call, so the title and phrase keep
        // their natural sizes.
        table.defaults().width(300f).height(54f).padBottom(12f)
        table.add(game.button(game.text("menu.jugar")) { game.play() }).row()
        table.add(game.button(game.text("menu.tutorial")) { game.tutorial() }).row()
        table.add(game.button(game.text("menu.clasificacion")) {
            display(game.rankingPanel({ showMain() }))
        }).row()
        table.add(game.button(game.text("menu.compendio")) {
            display(game.compendiumPanel { showMain() })
        }).row()
        table.add(game.button(game.text("menu.opciones")) {
            display(game.optionsPanel { showMain() })
        }).row()
        table.add(game.button(game.text("menu.salir")) { Gdx.app.exit() }).row()

        display(table)
        // Set after `display`, because `display` resets the flag to false.
        onMainPanel = true
    }

    private fun display(panel: Table) {
        onMainPanel = false
        center.actor = panel
        // The panel starts transparent, jumps 12 units down and rises back over 0.25 s, so it ends
        // at its laid-out position.
        panel.color.a = 0f
        panel.addAction(
                parallel(
                        fadeIn(0.25f),
                        sequence(moveBy(0f, -12f), moveBy(0f, 12f, 0.25f, Interpolation.pow2Out))
                )
        )
    }

    override fun show() {
        Gdx.input.inputProcessor = stage
        game.useCrosshair(false)
        next()
    }

    override fun render(delta: Float) {
        // While typing in a text field, the feedback key is ignored.
        val writing = stage.keyboardFocus is TextField
        // Escape cannot leave the permission prompt, because stats is still null there. It is also
        // ignored in the frame recorded by `game.captureEndedAt`.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) && !onMainPanel && game.settings.stats != null
                && game.captureEndedAt != Gdx.graphics.frameId) showMain()
        // The same frame check applies here, and the key is skipped while a TextField has focus.
        if (!writing && game.captureEndedAt != Gdx.graphics.frameId
                && Gdx.input.isKeyJustPressed(game.settings.controls.keyCode(InputAction.FEEDBACK))) feedback()

        game.mixer.update(delta, 0.55f, 0f, 0f, 0f, 0f, 0f)

        // Clears both colour and depth.
        ScreenUtils.clear(0.05f, 0.04f, 0.07f, 1f, true)
        stage.viewport.apply()
        val width = stage.viewport.worldWidth
        val height = stage.viewport.worldHeight

        game.batch.projectionMatrix = stage.camera.combined
        game.batch.begin()
        game.batch.color = Color.WHITE

        // The floor, darkened. It covers the whole screen.
        game.assets.frames("suelo")?.let { floor ->
            val tile = 64f
            game.batch.setColor(0.55f, 0.5f, 0.6f, 1f)
            var y = 0f
            while (y < height) {
                var x = 0f
                while (x < width) {
                    // The frame index depends only on position, so the pattern stays fixed between
                    // frames. For example, x=64 and y=128 give (448+1664)/64 = 33, taken modulo
                    // the frame count.
                    game.batch.draw(floor[((x * 7 + y * 13).toInt() / 64).mod(floor.size)], x, y, tile, tile)
                    x += tile
                }
                y += tile
            }
        }

        // Embers rise from the bottom. When they leave the screen, they return below and start their ascent again.
        game.assets.frame("brillo")?.let { glow ->
            game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
            for (ember in embers) {
                ember.y += ember.speed * delta
                // Positions are fractions of the world size. With speeds of 0.02–0.07 per second,
                // one pass from -0.1 to 1.1 takes about 17 to 60 seconds.
                if (ember.y > 1.1f) {
                    ember.y = -0.1f
                    ember.x = MathUtils.random(0f, 1f)
                }
                // Sideways sway of up to ±30 world units, following the ember's height.
                val drift = MathUtils.sin(ember.y * 9f + ember.phaseOffset) * 30f
                // Alpha stays between 0.15 and 0.55.
                tint.set(ember.color).a = 0.35f + MathUtils.sin(ember.phaseOffset + ember.y * 20f) * 0.2f
                game.batch.setColor(tint)
                // Subtracting half the size centres the sprite on the ember's position.
                game.batch.draw(
                        glow,
                        ember.x * width + drift - ember.size / 2,
                        ember.y * height - ember.size / 2,
                        ember.size, ember.size
                )
            }
            game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }

        // Resets the tint before ending so later users of the batch draw untinted.
        game.batch.color = Color.WHITE
        game.batch.end()

        // The stage is drawn after the background so the interface sits on top.
        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // The UI scale is applied before the viewport update, which also recentres the camera.
        scaleUi(stage, game.settings.uiScale)
        stage.viewport.update(width, height, true)
    }

    override fun dispose() = stage.dispose()

    /**
     * Every value is randomised once at construction; only `x` and `y` change afterwards, in
     * `render`.
     */
    private class Ember {
        var x = MathUtils.random(0f, 1f)
        var y = MathUtils.random(0f, 1f)
        val speed = MathUtils.random(0.02f, 0.07f)
        val size = MathUtils.random(10f, 46f)
        val phaseOffset = MathUtils.random(0f, 6.28f)
        val color = listOf(Style.CHAOS, Style.PURPLE, Style.GOLD, Style.OVERFLOW).random()
    }
}
