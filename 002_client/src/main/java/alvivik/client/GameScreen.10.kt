package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import ktx.app.KtxScreen
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import alvivik.server.Altar
import alvivik.server.Barrel
import alvivik.server.Enemy
import alvivik.server.GameServer
import alvivik.server.GroundWeapon
import alvivik.server.Player
import alvivik.server.World

class GameScreen : KtxScreen {

    /** Local game simulation. */
    private lateinit var server: GameServer

    private val shapes = ShapeRenderer()
    private val tint = Color()

    private var clock = 0f
    private var cameraX = 0f
    private var cameraY = 0f

    /** A lightning bolt between two points, with a remaining lifetime. */
    private class Bolt(val x1: Float, val y1: Float, val x2: Float, val y2: Float, var health: Float = 0.18f)

    private val bolts = ArrayList<Bolt>()
    /** Particle effects. */
    private val particles = Particles()
    private val remains = ArrayList<Remains>()
    /** Visual lunge (attack "bite") of enemies: id → remaining time. */
    private val lunges = HashMap<Int, Float>()
    /** Last horizontal facing of each player, kept while aiming (almost) vertically. */
    private val facingLeft = HashMap<Int, Boolean>()
    
    /** Lightning bolts drawn as jagged segments. */
    private fun drawBolts() {
        for (b in bolts) {
            val dx = b.x2 - b.x1
            val dy = b.y2 - b.y1
            // Floor on the length keeps the perpendicular from dividing by zero when both ends
            // coincide.
            val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.01f)
            // Unit perpendicular to the bolt; jitter moves each joint sideways along it by up to
            // 0.35.
            val px = -dy / len
            val py = dx / len
            var prevX = b.x1
            var prevY = b.y1
            val segments = 5
            for (i in 1..segments) {
                val t = i.toFloat() / segments
                // The last joint has no jitter, so the bolt always ends exactly at (x2, y2).
                val jitter = if (i == segments) 0f else MathUtils.random(-0.35f, 0.35f)
                val x = b.x1 + dx * t + px * jitter
                val y = b.y1 + dy * t + py * jitter
                // Each segment is drawn twice: a wide coloured line, then a thin white core over
                // it.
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
            // Scaling by s puts the arrow margin units inside whichever edge the direction meets
            // first.
            val ex = cameraX + dx * s
            val ey = cameraY + dy * s
            val d = sqrt(dx * dx + dy * dy)
            // 1 at the view's half-width, falling to the 0.25 floor 15 units beyond it; e.g. 10
            // units beyond gives 0.5, so size 0.475 and alpha 0.65.
            val near = (1f - (d - halfWidth) / 20f).coerceIn(0.25f, 1f)
            val len = d.coerceAtLeast(0.001f)
            val ux = dx / len
            val uy = dy / len
            val arrowSize = 0.35f + near * 0.25f
            val tipX = ex + ux * arrowSize
            val tipY = ey + uy * arrowSize
            tint.set(color(e.def.color)).a = 0.4f + near * 0.5f
            shapes.setColor(tint)
            // Tip lies ahead of the edge point; the two base corners sit 0.6 back and 0.7 to
            // either side, in units of arrowSize.
            shapes.triangle(tipX, tipY,
                ex - ux * arrowSize * 0.6f - uy * arrowSize * 0.7f, ey - uy * arrowSize * 0.6f + ux * arrowSize * 0.7f,
                ex - ux * arrowSize * 0.6f + uy * arrowSize * 0.7f, ey - uy * arrowSize * 0.6f - ux * arrowSize * 0.7f)
        }
    }

    private fun drawShapes() {
        val world = server.world

        // Shape fallbacks are drawn only when no sprite frame exists for that kind.
        if (assets.frame("altar") == null) for (a in world.altars) {
            shapes.setColor(ALTAR)
            shapes.rect(a.x - 0.7f, a.y - 0.7f, 1.4f, 1.4f)
        }
        if (assets.frame("arma") == null) for (s in world.groundWeapons) {
            shapes.setColor(GROUND_WEAPON)
            shapes.rect(s.x - 0.35f, s.y - 0.15f, 0.7f, 0.3f)
        }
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
            shapes.setColor(CROSSHAIR)
            shapes.rectLine(j.x + aimX * 0.5f, j.y + aimY * 0.5f, j.x + aimX * 1.6f, j.y + aimY * 1.6f, 0.05f)

            // Dodge charges: one bar per charge, below the player.
            val maxDodges = server.maxDodgeCharges(j).toInt()
            val step = 0.34f; val barWidth = 0.28f
            // Centres the row: n bars span n * 0.34 - 0.06, since the last bar is 0.28 wide. E.g.
            // 1.5 charges with 2 bars: the first is full, the second half filled.
            val startX = j.x - (maxDodges * step - 0.06f) / 2f
            for (i in 0 until maxDodges) {
                val fill = (j.dodgeCharges - i).coerceIn(0f, 1f)
                val bx = startX + i * step
                val by = j.y - j.radius - 0.45f
                shapes.setColor(DODGE_BACKGROUND)
                shapes.rect(bx, by, barWidth, 0.07f)
                // The ready colour appears only once a bar is completely full.
                shapes.setColor(if (fill >= 1f) DODGE_READY else DODGE_CHARGING)
                shapes.rect(bx, by, barWidth * fill, 0.07f)
            }

            if (assets.frame("jugador") == null) {
                // Alternates every 1/30 s of clock.
                val blinkFrame = j.invulnerable && (clock * 30f).toInt() % 2 == 0
                shapes.setColor(if (j.flash > 0f) HIT else if (blinkFrame) PLAYER_DODGING else Color.WHITE)
                shapes.circle(j.x, j.y, j.radius, 20)
            }

            if (j.lastKick > 0f) {
                shapes.setColor(KICK)
                shapes.circle(j.x + aimX * 0.8f, j.y + aimY * 0.8f, 0.45f, 12)
            }
        }
    }

    private fun drawSprites() {
        val world = server.world
        val batch = batch
        val glow = assets.frame("brillo")

        // Indestructible barrels first, under everything else.
        for (b in world.barrels) if (b.def.indestructible) {
            // Sprites are drawn 45% larger than the collision diameter; e.g. radius 0.5 gives a
            // side of 1.45.
            assets.frame(b.def.id)?.let { sprite(it, b.x, b.y, b.radius * 2f * 1.45f) }
        }

        // Soft shadow under the moving entities.
        if (glow != null && !lowSpec) {
            // The tint is reset after the shadows, otherwise every later sprite would be drawn
            // dark.
            batch.setColor(0f, 0f, 0f, 0.45f)
            for (e in world.enemies) shadow(glow, e.x, e.y, e.radius)
            for (b in world.barrels) if (!b.def.indestructible) shadow(glow, b.x, b.y, b.radius)
            for (j in world.players.values) if (j.alive) shadow(glow, j.x, j.y, j.radius)
            batch.setColor(Color.WHITE)
        }

        assets.frame("altar")?.let { r -> for (a in world.altars) sprite(r, a.x, a.y, 1.7f) }
        assets.frame("arma")?.let { r -> for (s in world.groundWeapons) sprite(r, s.x, s.y + MathUtils.sin(clock * 3f + s.x) * 0.08f, 1f) }

        for (b in world.barrels) {
            if (b.def.indestructible) continue // already drawn above (under everything)
            val r = assets.frame(b.def.id) ?: continue
            // Barrels flying through the air spin.
            val spin = if (b.flying) clock * 1080f else 0f
            sprite(r, b.x, b.y, b.radius * 2f * 1.45f, spin = spin, flash = b.flash > 0f)
        }

        // Corpses on the floor, drawn before the living.
        val localForCorpses = localPlayer()
        for (r in remains) {
            val corpse = assets.frame(r.id) ?: continue
            // Assumes health starts at 0.35 or less, so t runs from 1 down to 0; it is used as
            // alpha and height scale, while width grows from 1 to 1.4.
            val t = r.health / 0.35f
            val half = r.side / 2f
            val mirror = if (r.flip) -1f else 1f
            // Fades out and flattens as its remaining time runs out.
            batch.setColor(1f, 1f, 1f, t)
            // Origin at bottom centre, so the corpse flattens onto the floor instead of shrinking
            // toward its middle.
            batch.draw(corpse, r.x - half, r.y - half, half, 0f, r.side, r.side, mirror * (1.4f - t * 0.4f), t, 0f)
            if (t > 0.7f && blinking) {
                // Additive overlay while fresh, then back to normal blending.
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                batch.draw(corpse, r.x - half, r.y - half, half, 0f, r.side, r.side, mirror * (1.4f - t * 0.4f), t, 0f)
                // Batch blending persists between draws and must be restored, or everything after
                // would be drawn additively.
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            }
        }
        batch.setColor(Color.WHITE)

        for (e in world.enemies) {
            // Frozen enemies stay on animation frame 0.
            val frame = if (e.frozen > 0f) 0 else (clock * 7f * e.slowFactor).toInt() + e.id
            val region = assets.frame(e.def.id, frame) ?: continue
            // Face the local player.
            val local = localForCorpses
            // With no local player, enemies face right.
            val faceRight = local == null || local.x >= e.x
            // Status effects tint the enemy's sprite.
            if (e.frozen > 0f) batch.setColor(0.6f, 0.85f, 1f, 1f)
            else if (e.slowed > 0f) batch.setColor(0.7f, 0.78f, 1f, 1f)
            else if (e.burning > 0f) batch.setColor(1f, 0.72f, 0.5f, 1f)
            else batch.setColor(Color.WHITE)
            // Trembles when electrocuted, bobs otherwise; does not bob when frozen.
            val shakeX = if (e.electrocuted > 0f) MathUtils.random(-0.07f, 0.07f) else 0f
            val bobY = if (e.frozen > 0f) 0f else kotlin.math.abs(MathUtils.sin(clock * 8f * e.slowFactor + e.id)) * 0.06f
            // Attacking: leans toward the player.
            var ex = e.x + shakeX
            var ey = e.y + bobY
            var side = e.radius * 2f * 1.45f
            val lunge = lunges[e.id]
            if (lunge != null && local != null) {
                // Assumes the lunge time counts down from 0.18; the peak comes at 0.09, shifting
                // the sprite up to 0.35 toward the player and enlarging it 15%.
                val k = MathUtils.sin((1f - lunge / 0.18f) * MathUtils.PI) // 0 → 1 → 0 over the whole animation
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
            val region = assets.frame("jugador", frame) ?: continue
            // -900 degrees per second, 2.5 turns a second.
            val spin = if (j.invulnerable) clock * -900f else 0f
            if (j.invulnerable) batch.setColor(1f, 1f, 1f, 0.7f)
            // Step bob while moving.
            val bobY = if (moving && !j.invulnerable) kotlin.math.abs(MathUtils.sin(clock * 10f)) * 0.06f else 0f
            // Mirror depending on horizontal aim — with hysteresis: when aiming
            // (almost) vertically the last value is kept, so the sprite doesn't flicker between steps.
            val ddx = j.aimX - j.x
            // The first time a player is seen near vertical aim, they face right.
            val flip = if (kotlin.math.abs(ddx) < 0.35f) (facingLeft[j.id] ?: false) else ddx < 0f
            facingLeft[j.id] = flip
            sprite(region, j.x, j.y + bobY, j.radius * 2f * 1.45f, flip = flip, spin = spin, flash = j.flash > 0f)
            // Reset after each player because invulnerability lowers alpha.
            batch.setColor(Color.WHITE)
        }

        // Particles come last, so they appear over every entity.
        particles.drawNormal(batch)
    }

    private companion object {
        val DODGE_BACKGROUND = Color(0f, 0f, 0f, 0.55f)

        /**
         * These colours must be assigned before the first draw; reading one earlier throws.
         */
        lateinit var DODGE_READY: Color

        lateinit var DODGE_CHARGING: Color

        lateinit var ALTAR: Color

        lateinit var GROUND_WEAPON: Color

        lateinit var BARREL_HOOP: Color

        lateinit var CROSSHAIR: Color

        lateinit var HIT: Color

        lateinit var PLAYER_DODGING: Color

        lateinit var KICK: Color

        lateinit var ELECTRIC: Color
    }
}
