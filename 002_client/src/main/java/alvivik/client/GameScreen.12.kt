package alvivik.client

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import ktx.app.KtxScreen

class GameScreen(
    private val client: AlvivikClient,
    private val wave: Int,
    private val kind: NodeKind,
    private val seed: Long,
    private val tutorial: Boolean = false,
) : KtxScreen {
    private val shapes = ShapeRenderer()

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
        // Subtracting half the side centres the square on the scaled point. For example, ox=10,
        // x=4, scale=2 and side=6 start the square at 15 and span 15..21, centred on 18.
        shapes.rect(ox + x * scale - side / 2, oy + y * scale - side / 2, side, side)
    }

    private fun pressed(
        i: Input,
        c: Controls,
        a: InputAction,
    ): Boolean = i.isKeyPressed(c.keyCode(a))

    /**
     * Unlike pressed, this is true only in the frame in which the key went down, not while it is
     * held.
     */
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
        // Each vertex takes five consecutive floats, so v needs room up to index i+4 and the next
        // vertex starts at i+5.
        v[i] = px
        v[i + 1] = py
        // The tint is always white, so only the alpha changes the texture's appearance.
        v[i + 2] = Color.toFloatBits(1f, 1f, 1f, a)
        v[i + 3] = u
        v[i + 4] = vv
    }

    private class Bolt(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        var health: Float = 0.18f,
    )

    private class Effect(
        val x: Float,
        val y: Float,
        val color: Color,
        val dimension: Float,
        val duration: Float,
    ) {
        /**
         * Health starts at the full duration.
         */
        var health = duration
    }

    private class Remains(
        val id: String,
        val x: Float,
        val y: Float,
        val side: Float,
        val flip: Boolean,
        var health: Float = 0.35f,
    )

    private enum class State {
        PLAYING,
        PAUSED,
        DEAD,
        CHOOSING,
        TUTORIAL_END,
        GIVING_FEEDBACK,
    }

    private companion object {
        // Dodge HUD colours.
        val DODGE_BACKGROUND = Color(0f, 0f, 0f, 0.55f)
        val DODGE_READY = Color(0.32f, 0.6f, 0.38f, 0.85f)
        val DODGE_CHARGING = Color(0.4f, 0.45f, 0.5f, 0.45f)
        val CORNER_OPACITY = floatArrayOf(1f, 0.75f, 0.45f, 0.2f)
        val CHEMISTRY_FPS = mapOf<String, Float>()
        val VEIL = Color(0f, 0f, 0f, 0.6f)
        /**
         * These are copies so that changing one of these colours never alters libGDX's shared
         * Color constants.
         */
        val GROUND = Color.DARK_GRAY.cpy()
        val HUD_BACKGROUND = Color.BLACK.cpy()
        val ALTAR = Color.MAROON.cpy()
        val ALTAR_GLOW = Color.SCARLET.cpy()
        val GROUND_WEAPON = Color.LIGHT_GRAY.cpy()
        val BARREL_HOOP = Color.BROWN.cpy()
        val CROSSHAIR = Color.WHITE.cpy()
        val HIT = Color.RED.cpy()
        val PLAYER_DODGING = Color.SKY.cpy()
        val KICK = Color.ORANGE.cpy()
        val KICK_EFFECT = Color.GOLD.cpy()
        val MUZZLE_FLASH = Color.YELLOW.cpy()
        val EXPLOSION = Color.ORANGE.cpy()
        val ELECTRIC = Color.CYAN.cpy()
        val SMOKE = Color.GRAY.cpy()
        val SOFT_SMOKE = Color.LIGHT_GRAY.cpy()
        val MINIMAP_BACKGROUND = Color.BLACK.cpy()
        val MINIMAP_OBJECT = Color.WHITE.cpy()
        val MINIMAP_VIEW = Color.YELLOW.cpy()

        // Hints shown on the HUD, keyed by object id.
        val OBJECT_HINTS =
            mapOf(
                "altar" to "sacrifice: trade your brain for an upgrade from the Altar of Juice — loses brain parts but rewards latent cards",
                "ground_weapon" to "grabbable Weapon — left-click to grab and swing, right-click to throw",
                "barrel_hoop" to "breakable Barrel Hoop — destroy for loot",
                "barrel" to "breakable Barrel — destroy for loot",
                "rattrap_corpse" to "corpse of a destroyed Rattrap — only junk loot",
                "plasmatrap_corpse" to "corpse of a destroyed Plasmatrap — loot and chemistry?",
            )
        val ENEMY_HINTS =
            setOf(
                "imp",
                "rattrap",
                "plasmatrap",
            )
    }
}
