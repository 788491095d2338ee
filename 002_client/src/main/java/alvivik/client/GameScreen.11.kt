package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20.GL_ONE
import com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA
import com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Stage
import ktx.app.KtxScreen
import alvivik.server.GameServer
import kotlin.math.PI
import kotlin.math.sqrt

class GameScreen(private val game: AlvivikGame) : KtxScreen {

    private lateinit var server: GameServer

    private val shapes = ShapeRenderer()
    private val colorBlindness = ColorBlindness(game)
    private val flaskTypes = game.content.flasks.map { it.flask }
    private val effects = ArrayList<Effect>()
    private val colorCache = HashMap<String, Color>()
    /**
     * scratch colour for the glow passes, reset before each draw so nothing from a previous entity
     * leaks into the next one.
     */
    private val tint = Color()

    private var clock = 0f
    private var cameraX = 0f
    private var cameraY = 0f
    private val particles = Particles()

    // rango de celdas visibles en pantalla, ambos extremos incluidos
    private var visibleX0 = 0
    private var visibleX1 = 0
    private var visibleY0 = 0
    private var visibleY1 = 0

    private val stage = Stage()

    // destello que se apaga a lo largo de `duration`; `health` es el tiempo que le queda
    private class Effect(val x: Float, val y: Float, val color: Color, val dimension: Float, val duration: Float) {
        // counts down from duration, so health / duration falls from 1 to 0 as the flash fades.
        var health = duration
    }

    private fun drawGlows() {
        // without the glow frame nothing is drawn and the blend function is never touched.
        val g = assets.frame("brillo") ?: return
        val world = server.world
        // additive blending brightens what lies beneath; it must be restored at the end because
        // later drawing expects normal alpha blending.
        batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE)
        for (a in world.altars) {
            // alpha pulses between 0.25 and 0.75, about 1.57 s per cycle.
            tint.set(ALTAR_GLOW).a = 0.5f + MathUtils.sin(clock * 4f) * 0.25f
            batch.color = tint
            centered(g, a.x, a.y + 0.1f, 2.6f)
        }
        for (s in world.groundWeapons) {
            // the cached colour is copied into tint, so lowering alpha never alters the shared
            // cache entry.
            tint.set(color(s.weapon.projectile.color)).a = 0.6f
            batch.color = tint
            centered(g, s.x, s.y, 1.3f)
        }
        for (p in world.projectiles) {
            // height peaks at progress 0.5 (sin(π/2) × 1.6 = 1.6) and is zero at both ends, so the
            // projectile leaves and lands on its shadow.
            val arc = if (p.airborne) MathUtils.sin(p.progress * PI.toFloat()) * 1.6f else 0f
            if (p.airborne) {
                // sombra en el suelo mientras vuela
                tint.set(0f, 0f, 0f, 0.5f)
                // a black shadow adds nothing under additive blending, so normal blending is
                // switched on just for it.
                batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
                batch.color = tint
                centered(g, p.x, p.y, p.radius * 3f)
                batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE)
            }
            // up to 1.4× larger at the top of the arc.
            val scale = 1f + arc * 0.25f
            tint.set(color(p.weapon.projectile.color))
            batch.color = tint
            centered(g, p.x, p.y + arc, p.radius * 7f * scale)
            batch.color = Color.WHITE
            centered(g, p.x, p.y + arc, p.radius * 2.5f * scale)
        }
        // el fuego y la electricidad del suelo, solo en las celdas visibles y fuera del modo de bajos recursos
        val q = world.chemistry
        // a null index means that substance is absent from the content, and its layer is skipped.
        val iFire = game.content.indexOrNull("fuego")
        val iElectricity = game.content.indexOrNull("electricidad")
        if (!lowSpec) for (y in visibleY0..visibleY1) for (x in visibleX0..visibleX1) {
            // per-cell phase offset so neighbouring cells do not flicker in step, e.g. cell (2, 1)
            // gets 62 + 17 = 79.
            val seed = x * 31 + y * 17
            if (iFire != null && q.has(x, y, iFire)) {
                // alpha ranges from 0.16 to 0.30.
                tint.set(EXPLOSION).a = 0.16f + (MathUtils.sin(clock * 13f + seed) * 0.5f + 0.5f) * 0.14f
                batch.color = tint
                centered(g, x + 0.5f, y + 0.6f, 2.2f)
            }
            // shown on two out of every three 1/20 s ticks, with the pattern shifted per cell.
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
            // f.index must be a valid position in game.content.flasks, otherwise the lookup
            // throws.
            val def = flaskTypes[f.index]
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
            if (b.def.emits != null) {
                tint.set(ELECTRIC).a = 0.25f + MathUtils.random(0f, 0.3f)
                batch.color = tint
                centered(g, b.x, b.y + 0.2f, 1.6f)
            }
            if (b.flying) {
                batch.color = MUZZLE_FLASH
                // drawn slightly behind the barrel, opposite its velocity.
                centered(g, b.x - b.vx * 0.05f, b.y - b.vy * 0.05f, 1.4f)
            }
        }
        // los enemigos electrocutados chispean, los prendidos respiran brasas y los congelados se escarchan.
        for (e in world.enemies) {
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
            // e.g. amount 25 gives 0.5 + 5 × 0.12 = 1.1, wobbling by ±0.06.
            val radius = 0.5f + sqrt(c.amount.toFloat()) * 0.12f + MathUtils.sin(clock * 6f + c.x) * 0.06f
            batch.color = Style.EXPERIENCE
            centered(g, c.x, c.y, radius * 2.2f)
            batch.color = Color.WHITE
            centered(g, c.x, c.y, radius * 0.7f)
        }
        // aura de los enemigos que explotan al morir: late con el reloj
        for (e in world.enemies) {
            if (e.def.explodesOnDeath > 0f) {
                tint.set(EXPLOSION).a = 0.35f + (MathUtils.sin(clock * 18f + e.id) * 0.5f + 0.5f) * 0.4f
                batch.color = tint
                centered(g, e.x, e.y, 1.3f)
            }
        }
        // los jugadores que cargan el arma brillan en el color del proyectil hacia donde apuntan.
        for (j in world.players.values) {
            val maxCharge = j.weapon?.trigger?.chargeTime ?: 0f
            // maxCharge > 0 implies a weapon with a trigger, so the !! below holds and the
            // division never divides by zero.
            if (!j.alive || j.chargeTime <= 0f || maxCharge <= 0f) continue
            val fraction = j.chargeTime / maxCharge
            val (ax, ay) = aimDirection(j)
            tint.set(color(j.weapon!!.projectile.color)).a = 0.5f + fraction * 0.5f
            batch.color = tint
            // con la carga completa, un destello extra parpadeante
            val flash = fraction >= 1f && (clock * 12f).toInt() % 2 == 0
            // grows from 0.4 to 2.0 with the charge, plus 0.4 while flashing.
            centered(g, j.x + ax * 0.7f, j.y + ay * 0.7f, 0.4f + fraction * 1.6f + if (flash) 0.4f else 0f)
        }
        particles.drawBright(batch)
        // los destellos se apagan y crecen a medida que se consumen
        for (e in effects) {
            val t = e.health / e.duration
            tint.set(e.color).a = t * game.settings.flashes
            batch.color = tint
            // grows from 1.0× to 1.4× the dimension as it fades.
            centered(g, e.x, e.y, e.dimension * (1.4f - 0.4f * t))
        }

        batch.color = Color.WHITE
        batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
    }

    private fun shadow(r: TextureRegion, x: Float, y: Float, radius: Float) {
        // óvalo bajo el cuerpo, algo más ancho que el radio
        batch.draw(r, x - radius * 1.3f, y - radius * 1.15f - radius * 0.35f, radius * 2.6f, radius * 0.9f)
    }

    private fun centered(r: TextureRegion, x: Float, y: Float, side: Float) =
        batch.draw(r, x - side / 2f, y - side / 2f, side, side)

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
        // the origin is the centre, so flipping and spinning pivot about the middle of the sprite.
        batch.draw(r, x - half, y - half, half, half, side, side, sx, 1f, spin)
        if (flash && blinking) {
            batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE)
            // two additive copies brighten the sprite; blinking makes them come and go.
            batch.draw(r, x - half, y - half, half, half, side, side, sx, 1f, spin)
            batch.draw(r, x - half, y - half, half, half, side, side, sx, 1f, spin)
            batch.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        }
    }

    private fun enemyHealthBar(x: Float, y: Float, fraction: Float) {
        shapes.color = HUD_BACKGROUND
        shapes.rect(x - 0.4f, y, 0.8f, 0.1f)
        shapes.color = Style.HEALTH
        // clamped so the fill never extends past the background or goes negative.
        shapes.rect(x - 0.4f, y, 0.8f * fraction.coerceIn(0f, 1f), 0.1f)
    }

    /**
     * parses each hex string once; callers must not mutate the returned instance.
     */
    private fun color(hex: String): Color = colorCache.getOrPut(hex) { Color.valueOf(hex) }

    override fun dispose() {
        shapes.dispose()
        colorBlindness.dispose()
        stage.dispose()
    }

    companion object {
        private val HUD_BACKGROUND = Color(0.05f, 0.06f, 0.1f, 0.85f)
        private val ALTAR_GLOW = Color(0.45f, 0.75f, 1f, 1f)
        private val MUZZLE_FLASH = Color(1f, 0.75f, 0.25f, 0.9f)
        private val EXPLOSION = Color(1f, 0.45f, 0.12f, 1f)
        private val ELECTRIC = Color(0.55f, 0.8f, 1f, 1f)
    }
}
