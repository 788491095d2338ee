package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.FitViewport
import ktx.app.KtxScreen
import alvivik.server.Command
import alvivik.server.GameServer
import alvivik.server.Player
import alvivik.server.Tutorial

class GameScreen(private val game: AlvivikGame) : KtxScreen {

    private lateinit var server: GameServer
    private val camera = OrthographicCamera()
    private lateinit var viewport: FitViewport
    private val shapes = ShapeRenderer()
    internal val elements = game.content.elements
    /**
     * Content colours are 0..255 per channel; Color wants 0..1.
     */
    private val colors = elements.map { Color(it.r / 255f, it.g / 255f, it.b / 255f, 1f) }
    private val layerOrder: List<Int> = elements.dropWhile { it.id == "metal" }.indices.toList()
    private val flaskTypes = game.content.flasks
    private val mouse = Vector2()
    private val effects = ArrayList<Effect>()
    private val tint = Color()
    internal var selectedFlask = 0

    private var clock = 0f
    private var previousHealth = 0f
    private var state = State.PLAYING

    private var cameraX = 0f
    private var cameraY = 0f

    /**
     * A sheet is kept only for materials listed in CHEMISTRY_FPS; a null entry means the material
     * is drawn as a coloured square.
     */
    private val chemistrySheets: List<Array<TextureRegion>?> = elements.indices.map { index ->
        game.assets.frames("fx_${elements[index].id}")?.takeIf { elements[index].id in CHEMISTRY_FPS }
    }

    private val vertices = FloatArray(20)

    private val particles = Particles(cap = 1400, factor = particleDensity(game), shakeScale = freezeShakeScale(game))

    private var visibleFire = 0
    private var visibleElectricity = 0

    /** Cellules visibles à chaque frame — bornent le balayage de l'ambiance. */
    private var visibleX0 = 0
    private var visibleX1 = 0
    private var visibleY0 = 0
    private var visibleY1 = 0

    /** Attend que le bouton gauche soit relâché avant de tirer à nouveau. */
    private var awaitRelease = false

    private class Effect(val x: Float, val y: Float, val color: Color, val dimension: Float, val duration: Float) {
        var health = duration
    }

    private enum class State { PLAYING, PAUSED, DEAD, CHOOSING, TUTORIAL_END, GIVING_FEEDBACK }

    /** Le tutoriel en cours, s'il y en a un. */
    private var tutorial: Tutorial? = null

    // ---- Effets visuels ----

    /** Règle la musique sur l'état du combat : tension, frénésie, et incendie/foudre à l'écran. */
    private fun updateMusic(delta: Float) {
        val chaos = server.world.chaos
        val multiplier = if (chaos.enabled) chaos.multiplier else 1
        // Outside PLAYING, every layer is turned down to 0.35.
        val calm = if (state == State.PLAYING) 1f else 0.35f
        game.mixer.update(
            delta, calm,
            tension = if (multiplier >= 2) calm else 0f,
            intense = if (multiplier >= 4) calm else 0f,
            frenzy = if (chaos.inFrenzy) calm else 0f,
            fire = (visibleFire / 20f).coerceAtMost(1f) * calm,
            electricity = (visibleElectricity / 8f).coerceAtMost(1f) * calm,
        )
    }

    /** Fumée et braises autour d'un point, plus nombreuses selon le rayon. */
    private fun smokeAndEmbers(x: Float, y: Float, radius: Float) {
        // For radius 1 this gives 4 puffs of smoke and 8 embers; the count is clamped to 3..10.
        val count = (radius * 4f).toInt().coerceIn(3, 10)
        particles.emit(x, y, SMOKE, count,
            spread = 1.4f, speedMin = 1.2f, speedMax = 0.5f, rise = 1f, speedScale = 2f, lifeMax = 0.9f,
            size = radius * 0.4f)
        particles.emit(x, y, EXPLOSION, count * 2,
            spread = 8f, speedMin = 0.5f, speedMax = 0.07f, growing = true, speedScale = 3f, lifeMax = 2f)
    }

    /**
     * Compte le feu et l'électricité visibles, et fait naître braises, fumée et étincelles
     * au prorata du facteur des particules.
     */
    private fun ambience(dt: Float) {
        val grid = server.world.chemistry
        val fire = game.content.indexOrNull("fuego")
        val electricity = game.content.indexOrNull("electricidad")
        visibleFire = 0
        visibleElectricity = 0
        for (y in visibleY0..visibleY1) for (x in visibleX0..visibleX1) {
            if (electricity != null && grid.has(x, y, electricity)) visibleElectricity++
            if (fire != null && grid.has(x, y, fire)) {
                visibleFire++
                if (MathUtils.random() < 0.7f * dt * particles.factor) {
                    particles.emit(x + 0.5f, y + 0.5f, EXPLOSION, 1,
                        spread = 0.6f, speedMin = 0.8f, speedMax = 0.05f, growing = true, speedScale = 1f,
                        lifeMax = 2.5f, size = 0.4f)
                }
                if (MathUtils.random() < 0.12f * dt * particles.factor) {
                    particles.emit(x + 0.5f, y + 0.8f, SOFT_SMOKE, 1,
                        spread = 0.3f, speedMin = 1.4f, speedMax = 0.35f, rise = 0.6f, speedScale = 1f,
                        lifeMax = 0.8f)
                }
            }
            if (electricity != null && grid.has(x, y, electricity)
                && MathUtils.random() < 1.2f * dt * particles.factor
            ) {
                particles.emit(x + 0.5f, y + 0.5f, ELECTRIC, 1,
                    spread = 4f, speedMin = 0.12f, speedMax = 0.05f, growing = true, size = 0.4f)
            }
        }
    }

    /** Un son d'impact quand le joueur local perd de la vie. */
    private fun noticeDamage() {
        val player = localPlayer() ?: return
        // The 0.5 margin ignores small drains. previousHealth is updated every call, so the check
        // compares against the previous frame.
        if (player.alive && player.health < previousHealth - 0.5f) {
            assets.playSound("impacto", pitch = 1f, pan = 0.6f, minGap = 200L)
        }
        previousHealth = player.health
    }

    /** Ajoute un effet visuel, en n'en gardant que les 200 plus récents. */
    private fun effect(x: Float, y: Float, color: Color, dimension: Float, duration: Float) {
        effects += Effect(x, y, color, dimension, duration)
        // Drops the oldest effect, so the list never holds more than 200.
        if (effects.size > 200) effects.removeAt(0)
    }

    // ---- Saisie ----

    private fun readInput() {
        val input = Gdx.input
        val controls = game.settings.controls
        if (readInputJustPressed(input, controls, InputAction.RESTART)) {
            // A restart keeps the tutorial if one is running; returning here means no input is
            // sent in that frame.
            newRun(withTutorial = tutorial != null)
            return
        }
        // Shooting stays blocked until the left button has been released once.
        if (awaitRelease && !input.isButtonPressed(Input.Buttons.LEFT)) awaitRelease = false
        var moveX = 0f
        var moveY = 0f
        if (readInputPressed(input, controls, InputAction.LEFT)) moveX -= 1f
        if (readInputPressed(input, controls, InputAction.RIGHT)) moveX += 1f
        if (readInputPressed(input, controls, InputAction.DOWN)) moveY -= 1f
        if (readInputPressed(input, controls, InputAction.UP)) moveY += 1f
        val inputActions = listOf(InputAction.FLASK_1, InputAction.FLASK_2, InputAction.FLASK_3, InputAction.FLASK_4)
        val unlocked = localPlayer()?.flasks ?: emptySet()
        // Keys beyond the number of flask types, and flasks not yet unlocked, leave the selection
        // unchanged.
        for (index in 0 until minOf(inputActions.size, flaskTypes.size)) {
            if (readInputJustPressed(input, controls, inputActions[index]) && index in unlocked) {
                selectedFlask = index
            }
        }
        mouse.set(input.x.toFloat(), input.y.toFloat())
        viewport.unproject(mouse)
        server.send(
            Command.PlayerInput(
                playerId = 1,
                moveX = moveX,
                moveY = moveY,
                aimX = mouse.x,
                aimY = mouse.y,
                shooting = input.isButtonPressed(Input.Buttons.LEFT) && !awaitRelease,
                dash = readInputJustPressed(input, controls, InputAction.DODGE),
                kicking = readInputJustPressed(input, controls, InputAction.KICK),
                takingArtifact = readInputJustPressed(input, controls, InputAction.INTERACT),
                previousWeapon = readInputJustPressed(input, controls, InputAction.PREVIOUS_WEAPON),
                nextWeapon = readInputJustPressed(input, controls, InputAction.NEXT_WEAPON),
                placingStructure = input.isButtonJustPressed(Input.Buttons.RIGHT),
                selectedFlask = selectedFlask,
            )
        )
    }

    // ---- Dessin ----

    internal fun localPlayer(): Player? = server.world.players[1]

    /** Direction du viseur (vers là où le joueur vise), normalisée. */
    private fun aimDirection(player: Player): Pair<Float, Float> {
        val dx = player.aimX - player.x
        val dy = player.aimY - player.y
        val length = kotlin.math.sqrt(dx * dx + dy * dy)
        // When the aim point sits on the player, the direction falls back to +x rather than
        // dividing by zero.
        return if (length > 0.001f) Pair(dx / length, dy / length) else Pair(1f, 0f)
    }

    private fun draw(delta: Float) {
        ScreenUtils.clear(0.05f, 0.04f, 0.07f, 1f, true)
        val world = server.world
        val user = localPlayer()
        if (user != null) {
            // Eases toward the player by a share of the gap (about 0.13 at 60 fps). The cap at 1
            // makes a long frame (delta over 0.125 s) snap into place rather than overshoot.
            val smoothing = (delta * 8f).coerceAtMost(1f)
            cameraX += (user.x - cameraX) * smoothing
            cameraY += (user.y - cameraY) * smoothing
        }
        val halfWidth = 20f
        val halfHeight = 11.5f
        // The view is 40 by 23 cells. A smaller world is centred, because the coerceIn range would
        // be empty (min above max) and throw.
        cameraX = if (world.width <= 40f) world.width / 2f
            else cameraX.coerceIn(halfWidth, world.width - halfWidth)
        cameraY = if (world.height <= 23f) world.height / 2f
            else cameraY.coerceIn(halfHeight, world.height - halfHeight)
        camera.position[cameraX, cameraY] = 0f
        viewport.apply()
        camera.update()
        shapes.projectionMatrix = camera.combined
        batch.projectionMatrix = camera.combined
        batch.setColor(Color.WHITE)
        // A two-cell margin draws cells that are partly on screen; the range is clamped to the
        // grid. These bounds are also kept for `ambience`.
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
                // Spatial hash of the cell, so each cell keeps the same ground frame every frame;
                // `mod` keeps the index non-negative when the product overflows to a negative Int.
                val hash = x * 73856093 xor (y * 19349663)
                batch.draw(ground[hash.mod(ground.size)], x.toFloat(), y.toFloat(), 1f, 1f)
                // Roughly one cell in 31 gets a decoration; other bits of the same hash pick it,
                // so the choice doesn't follow the ground frame.
                if (deco != null && !lowSpec && (hash ushr 3).mod(31) == 0) {
                    batch.draw(deco[(hash ushr 9).mod(deco.size)], x.toFloat(), y.toFloat(), 1f, 1f)
                }
            }
        }
        drawChemistry(x0, x1, y0, y1)
        batch.end()
        // Translucent shapes need alpha blending, which ShapeRenderer does not switch on by
        // itself.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        if (ground == null) {
            shapes.color = GROUND
            shapes.rect(0f, 0f, world.width.toFloat(), world.height.toFloat())
        }
        val grid = world.chemistry
        for (y in y0..y1) for (x in x0..x1) for (id in layerOrder) {
            // Materials without an image sheet are drawn as flat squares here; the others were
            // drawn in drawChemistry.
            if (chemistrySheets[id] == null && grid.has(x, y, id)) {
                shapes.color = colors[id]
                shapes.rect(x.toFloat(), y.toFloat(), 1f, 1f)
            }
        }
        drawShapes()
        shapes.end()
        batch.begin()
        drawSprites()
        drawGlows()
        batch.end()
        // Re-enabled because SpriteBatch.end turns blending off again.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        for (enemy in world.enemies) {
            enemyHealthBar(enemy.x, enemy.y + enemy.radius * 1.45f + 0.05f, enemy.health / enemy.maxHealth)
        }
        drawBolts()
        if (world.chaos.inFrenzy) {
            // Alpha pulses between 0.07 and 0.15, scaled by the flashes setting.
            tint.set(Style.OVERFLOW).a = (0.07f + 0.08f * (0.5f + 0.5f * MathUtils.sin(clock * 12f))) * game.settings.flashes
            shapes.color = tint
            // 44 by 27 covers the 40 by 23 view plus the two-cell margin on each side.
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
            val frameRate = CHEMISTRY_FPS[elements[id].id] ?: 4f
            for (y in y0..y1) for (x in x0..x1) {
                if (!grid.has(x, y, id)) continue
                // Per-cell phase offset: (x*7 + y*13) % 5 is 0..4, times 0.37 shifts by up to 1.48
                // frames, so neighbours don't animate in lockstep. For x=2, y=1: 27 % 5 = 2,
                // offset 0.74 frames.
                val index = (clock * frameRate + ((x * 7 + y * 13) % 5) * 0.37f).toInt().mod(sheet.size)
                val region = sheet[index]
                // Each corner is shared by four cells, so opacity fades at the edge of a patch and
                // stays solid inside it.
                val c00 = corner(x, y, id)
                val c01 = corner(x, y + 1, id)
                val c11 = corner(x + 1, y + 1, id)
                val c10 = corner(x + 1, y, id)
                // Each vertex takes five floats of the 20-float array; the bottom edge gets v2 and
                // the top edge gets v, so the image is not drawn upside down.
                drawChemistryPoint(vertices, 0, x.toFloat(), y.toFloat(), c00, region.u, region.v2)
                drawChemistryPoint(vertices, 5, x.toFloat(), y + 1f, c01, region.u, region.v)
                drawChemistryPoint(vertices, 10, x + 1f, y + 1f, c11, region.u2, region.v)
                drawChemistryPoint(vertices, 15, x + 1f, y.toFloat(), c10, region.u2, region.v2)
                batch.draw(region.texture, vertices, 0, 20)
            }
        }
    }

    /** Opacité d'un coin, selon le nombre des quatre cellules qui l'entourent qui ont la matière. */
    private fun corner(cx: Int, cy: Int, id: Int): Float {
        val grid = server.world.chemistry
        var count = 0
        // Corners at x+1 or y+1 reach one cell outside the grid, so `inside` is checked before
        // `has`. The count, 0..4, indexes CORNER_OPACITY; for example, two of the four cells gives
        // 0.6.
        if (grid.inside(cx - 1, cy - 1) && grid.has(cx - 1, cy - 1, id)) count++
        if (grid.inside(cx, cy - 1) && grid.has(cx, cy - 1, id)) count++
        if (grid.inside(cx - 1, cy) && grid.has(cx - 1, cy, id)) count++
        if (grid.inside(cx, cy) && grid.has(cx, cy, id)) count++
        return CORNER_OPACITY[count]
    }

    private companion object {
        /** Opacité d'un coin, indexée par le nombre de cellules voisines (0 à 4) qui ont la matière. */
        val CORNER_OPACITY = floatArrayOf(0f, 0.35f, 0.6f, 0.85f, 1f)

        /** Images par seconde de l'animation de chaque matière. */
        val CHEMISTRY_FPS = mapOf(
            "agua" to 3f,
            "aceite" to 2.5f,
            "veneno" to 4f,
            "fuego" to 8f,
            "electricidad" to 10f,
            "metal" to 4f,
        )

        val GROUND = Color(0.12f, 0.105f, 0.16f, 1f)

        /** Les teintes des particules. */
        val EXPLOSION = Color(1f, 0.78f, 0.24f, 1f)
        val ELECTRIC = Color(0.72f, 0.88f, 1f, 1f)
        val SMOKE = Color(0.55f, 0.5f, 0.46f, 1f)
        val SOFT_SMOKE = Color(0.5f, 0.46f, 0.4f, 1f)
    }
}
