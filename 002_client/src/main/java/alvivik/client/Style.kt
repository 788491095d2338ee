package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Slider
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.Drawable

/** La piel de la interfaz, hecha en código con la fuente por defecto de libGDX y un píxel blanco. */
class Style {
    private val pixel = Texture(Pixmap(1, 1, Pixmap.Format.RGBA8888).apply { setColor(Color.WHITE); fill() })
    private val fonts = listOf(0.9f, 1f, 1.4f, 2.2f).map { scale ->
        BitmapFont().apply {
            data.setScale(scale)
            region.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        }
    }
    val skin = Skin()

    init {
        skin.add("blanco", TextureRegion(pixel))
        skin.add("panel", tinted(PANEL), Drawable::class.java)
        skin.add("hueco", tinted(SLOT, 8f, 8f), Drawable::class.java)
        skin.add("hueco-activo", tinted(GOLD.cpy().mul(0.55f), 8f, 8f), Drawable::class.java)

        val (small, normal, big, title) = fonts
        skin.add("default", Label.LabelStyle(normal, Color.WHITE))
        skin.add("pequena", Label.LabelStyle(small, Color.WHITE))
        skin.add("grande", Label.LabelStyle(big, Color.WHITE))
        skin.add("titulo", Label.LabelStyle(title, Color.WHITE))

        fun bar(color: Color, height: Float) = ProgressBar.ProgressBarStyle(tinted(TRACK, 0f, height), null).apply {
            knobBefore = tinted(color, 0f, height)
        }
        skin.add("vida", bar(HEALTH, 14f))
        skin.add("experiencia", bar(EXPERIENCE, 6f))
        skin.add("caos", bar(CHAOS, 10f))
        skin.add("desbordamiento", bar(OVERFLOW, 10f))
        skin.add("ventana", bar(Color.WHITE, 4f))

        skin.add("default", TextButton.TextButtonStyle(tinted(BUTTON), tinted(BUTTON_DOWN), null, normal).apply {
            over = tinted(BUTTON_OVER)
            disabled = tinted(TRACK)
            disabledFontColor = DARK_GRAY
        })
        skin.add("pestana", TextButton.TextButtonStyle(tinted(TRACK), tinted(BUTTON_DOWN), tinted(BUTTON_OVER), normal).apply {
            over = tinted(BUTTON)
            checkedFontColor = GOLD
        })
        skin.add("default", CheckBox.CheckBoxStyle(tinted(BUTTON, 22f, 22f), tinted(GOLD, 22f, 22f), normal, Color.WHITE))
        skin.add("default-horizontal", Slider.SliderStyle(tinted(TRACK, 0f, 6f), tinted(GOLD, 12f, 22f)))
        skin.add("default", TextField.TextFieldStyle(normal, Color.WHITE, tinted(Color.WHITE, 2f, 0f),
            tinted(GOLD.cpy().mul(1f, 1f, 1f, 0.4f)), tinted(TRACK)).apply { messageFontColor = GRAY })
        skin.add("default", ScrollPane.ScrollPaneStyle().apply {
            vScrollKnob = tinted(GRAY, 6f, 20f)
            hScrollKnob = tinted(GRAY, 20f, 6f)
        })
    }

    /** The white pixel in [color], with the given minimum size. */
    private fun tinted(color: Color, minWidth: Float = 1f, minHeight: Float = 1f): Drawable =
        skin.newDrawable("blanco", color).apply {
            this.minWidth = minWidth
            this.minHeight = minHeight
        }

    /** Marco de la tarjeta de un arma: del color de su rareza, más vivo si es el arma activa. */
    fun rarityFrame(rarity: String, active: Boolean): Drawable =
        skin.newDrawable("blanco", rarityColor(rarity).cpy().mul(if (active) 0.35f else 0.2f).apply { a = 0.9f })

    fun dispose() {
        skin.dispose()
        fonts.forEach { it.dispose() }
        pixel.dispose()
    }

    companion object {
        val GOLD: Color = Color.valueOf("ffd166ff")
        val GRAY: Color = Color.valueOf("a8a4b0ff")
        val DARK_GRAY: Color = Color.valueOf("6a6672ff")
        val RED: Color = Color.valueOf("ff5a5aff")
        val EXPERIENCE: Color = Color.valueOf("5ad8c8ff")
        val CHAOS: Color = Color.valueOf("ff8a2aff")
        val OVERFLOW: Color = Color.valueOf("ff4ad8ff")
        val FUSION: Color = Color.valueOf("c58cffff")
        val HEALTH: Color = Color.valueOf("e8484aff")
        val PURPLE: Color = Color.valueOf("9a5ae8ff")
        private val PANEL = Color.valueOf("120e18ee")
        private val SLOT = Color.valueOf("00000099")
        private val TRACK = Color.valueOf("2a2632ff")
        private val BUTTON = Color.valueOf("3a3444ff")
        private val BUTTON_OVER = Color.valueOf("4e4660ff")
        private val BUTTON_DOWN = Color.valueOf("6a5a30ff")

        fun rarityColor(rarity: String): Color = when (rarity) {
            "rara" -> Color.valueOf("4a9affff")
            "epica" -> PURPLE
            "legendaria" -> GOLD
            else -> Color.WHITE
        }

        /** La clave de texto del nombre de la rareza. */
        fun rarityName(rarity: String): String = "rareza.$rarity"
    }
}
