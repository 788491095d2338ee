package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.Disposable

/**
 * Corrección de daltonismo sobre todo el frame: el juego se renderiza a un
 * FrameBuffer y se vuelve a pintar a través de un shader que remapea el color
 * según el tipo elegido (protanopia, deuteranopia o tritanopia).
 */
class ColorBlindness : Disposable {

    private val shader: ShaderProgram
    private val projection = Matrix4()
    private var fbo: FrameBuffer? = null

    init {
        shader = ShaderProgram(VERTEX, FRAGMENT)
        // A failed compile is only logged. begin then returns false on every frame, so the game
        // draws unfiltered instead of stopping.
        if (!shader.isCompiled) Gdx.app.error("ColorBlindness", shader.log)
    }

    /** Empieza a renderizar fuera de pantalla. false si no conviene filtrar este frame. */
    fun begin(palette: String): Boolean {
        if (palette == "normal" || !shader.isCompiled) return false
        // Ancho × alto físicos (retina), que es lo que espera glViewport
        val ancho = Gdx.graphics.backBufferWidth
        val alto = Gdx.graphics.backBufferHeight
        // A minimised window can report a zero size, and no FrameBuffer can be made at that size.
        if (ancho <= 0 || alto <= 0) return false
        var f = fbo
        // The buffer is rebuilt only when the back-buffer size changes. The old one is disposed
        // first so its GL memory is released.
        if (f == null || f.width != ancho || f.height != alto) {
            f?.dispose()
            f = FrameBuffer(Pixmap.Format.RGBA8888, ancho, alto, false)
            fbo = f
        }
        f.begin()
        return true
    }

    /** Vuelve a la pantalla pintando lo renderizado a través del filtro. */
    fun finish(batch: SpriteBatch, palette: String) {
        val f = fbo ?: return
        f.end()
        val w = f.width.toFloat()
        val h = f.height.toFloat()
        // Viewport and projection both use the FBO's pixel size, so the texture maps one texel per
        // screen pixel.
        Gdx.gl.glViewport(0, 0, f.width, f.height)
        batch.projectionMatrix = projection.setToOrtho2D(0f, 0f, w, h)
        batch.setShader(shader)
        batch.begin()
        // This is set after batch.begin(), which binds the shader. Uniforms can only be set on the
        // bound program.
        shader.setUniformi(
            "u_type",
            when (palette) {
                "protanopia" -> 1
                "deuteranopia" -> 2
                else -> 3
            },
        )
        val textura = TextureRegion(f.colorBufferTexture)
        textura.flip(false, true) // el FBO viene invertido en verticales
        batch.draw(textura, 0f, 0f, w, h)
        batch.end()
        // This puts back the default shader so later users of the same batch are not filtered.
        batch.setShader(null)
    }

    override fun dispose() {
        fbo?.dispose()
        shader.dispose()
    }

    /**
     * The fragment shader leaves red uncorrected and passes alpha through. If error.r is 0.2,
     * green and blue each gain 0.14 plus their own error, clamped to 0..1.
     */
    private companion object {
        // SpriteBatch aporta a_position / a_color / a_texCoord0 y u_projTrans
        val VERTEX = """attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;
uniform mat4 u_projTrans;
varying vec2 v_texCoords;
void main() {
    v_texCoords = a_texCoord0;
    gl_Position = u_projTrans * a_position;
}"""

        // Color -> espacio LMS -> sustituir el canal del déficit -> RGB simulado.
        // u_type: 1 protanopia, 2 deuteranopia, cualquier otro tritanopia.
        // La diferencia entre el color y su simulación se redistribuye en los
        // canales verde y azul.
        val FRAGMENT = """#ifdef GL_ES
precision mediump float;
#endif
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform int u_type;
void main() {
    vec4 c = texture2D(u_texture, v_texCoords);
    float L = 17.8824 * c.r + 43.5161 * c.g + 4.11935 * c.b;
    float M = 3.45565 * c.r + 27.1554 * c.g + 3.86714 * c.b;
    float S = 0.0299566 * c.r + 0.184309 * c.g + 1.46709 * c.b;
    float l = L; float m = M; float s = S;
    if (u_type == 1) { l = 2.02344 * M - 2.52581 * S; }
    else if (u_type == 2) { m = 0.494207 * L + 1.24827 * S; }
    else { s = -0.395913 * L + 0.801109 * M; }
    vec3 sim = vec3(
        0.0809444479 * l - 0.130504409 * m + 0.116721066 * s,
        -0.0102485335 * l + 0.0540193266 * m - 0.113614708 * s,
        -0.000365296938 * l - 0.00412161469 * m + 0.693511405 * s);
    vec3 error = c.rgb - sim;
    vec3 correction = vec3(0.0, 0.7 * error.r + error.g, 0.7 * error.r + error.b);
    gl_FragColor = vec4(clamp(c.rgb + correction, 0.0, 1.0), c.a);
}"""
    }
}
