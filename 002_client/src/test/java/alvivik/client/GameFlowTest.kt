package alvivik.client

import alvivik.server.Tutorial
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.lwjgl.glfw.GLFW

/**
 * The real game in a window (run under Xvfb), driven through its own menus and key input:
 * buttons are pressed as a click would, keys go through the backend's key handler.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GameFlowTest {
    private val game: AlvivikGame
    private val window: Thread

    init {
        System.setProperty("alvivik.perfil", "juego-${System.nanoTime()}")
        System.setProperty("alvivik.datos", Files.createTempDirectory("alvivik-datos").toString())
        System.setProperty("alvivik.ventana", "true")
        game = AlvivikGame()
        val config = Lwjgl3ApplicationConfiguration().apply { setWindowedMode(1280, 720); disableAudio(true) }
        window = thread(name = "juego") { Lwjgl3Application(game, config) }
        var waited = 0
        while (Gdx.app == null || !onAppReady()) { Thread.sleep(100); check(++waited < 600) { "the game did not start" } }
    }

    private fun onAppReady() = runCatching { onApp { game.shownScreen is MenuScreen } }.getOrDefault(false)

    @AfterAll
    fun close() {
        Gdx.app.postRunnable { Gdx.app.exit() }
        window.join(30_000)
    }

    /** Runs [block] on the game's thread and returns its result. */
    private fun <T> onApp(block: () -> T): T {
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        Gdx.app.postRunnable { result = runCatching(block); done.countDown() }
        check(done.await(60, TimeUnit.SECONDS)) { "the game stopped answering" }
        return result!!.getOrThrow()
    }

    /** Lets frames render until [condition] holds, up to [frames] of them. */
    private fun until(frames: Int = 600, condition: () -> Boolean): Boolean {
        repeat(frames) { if (onApp(condition)) return true }
        return onApp(condition)
    }

    /** The stage that takes input now; on the game's thread. */
    private fun stage(): Stage = when (val p = Gdx.input.inputProcessor) {
        is com.badlogic.gdx.InputMultiplexer -> p.processors.first { it is Stage } as Stage
        else -> p as Stage
    }

    private fun actors(a: Actor): Sequence<Actor> = sequenceOf(a) + ((a as? Group)?.children?.asSequence()?.flatMap { actors(it) } ?: emptySequence())
    private fun shows(text: String) = actors(stage().root).any { (it as? Label)?.text?.toString() == text && it.isVisible }

    /** Presses the button that reads [key]'s text, as a click does. */
    private fun click(key: String) = press(game.text(key))

    /** Presses the button that reads [text], as a click does. */
    private fun press(text: String) {
        assertTrue(until { actors(stage().root).any { (it as? TextButton)?.text?.toString() == text } }, "no button $text")
        onApp { actors(stage().root).first { (it as? TextButton)?.text?.toString() == text }.let { (it as TextButton).clickListener.clicked(InputEvent(), 0f, 0f) } }
    }

    private fun key(glfwKey: Int, action: Int) = onApp {
        val graphics = Gdx.graphics as Lwjgl3Graphics
        val input = Gdx.input
        input.javaClass.getDeclaredMethod("keyCallback", Long::class.java, Int::class.java, Int::class.java, Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(input, graphics.window.windowHandle, glfwKey, 0, action, 0)
    }

    private fun tap(glfwKey: Int) { key(glfwKey, GLFW.GLFW_PRESS); onApp { }; key(glfwKey, GLFW.GLFW_RELEASE) }

    private val screen get() = game.shownScreen as GameScreen
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T = onApp { GameScreen::class.java.getDeclaredField(name).apply { isAccessible = true }.get(screen) as T }

    @Test
    @Order(1)
    fun `the menu asks for statistics once, then Play starts the tutorial`() {
        assertTrue(until { shows(game.text("estadisticas.titulo")) })
        click("estadisticas.no")
        assertEquals(false, onApp { game.settings.stats })
        click("menu.jugar")
        assertTrue(until { game.shownScreen is GameScreen })
        assertEquals(0, field<Tutorial>("tutorial").index)
    }

    @Test
    @Order(2)
    fun `walking and a dodge complete the tutorial's first stage`() {
        val tutorial = field<Tutorial>("tutorial")
        key(GLFW.GLFW_KEY_D, GLFW.GLFW_PRESS)
        assertTrue(until { tutorial.travelled >= Tutorial.TRAVEL })
        key(GLFW.GLFW_KEY_D, GLFW.GLFW_RELEASE)
        tap(GLFW.GLFW_KEY_SPACE)
        assertTrue(until { tutorial.index == 1 })
    }

    @Test
    @Order(3)
    fun `skipping the tutorial starts a run that ends on the death panel`() {
        tap(GLFW.GLFW_KEY_ESCAPE)
        click("tutorial.saltar")
        assertTrue(until { shows(game.text("nivel.frasco")) })
        tap(GLFW.GLFW_KEY_1)
        assertTrue(until { screen.localPlayer()!!.flasks.isNotEmpty() })
        onApp { screen.localPlayer()!!.health = 0f }
        assertTrue(until { shows(game.text("muerte.titulo")) })
        assertTrue(onApp { game.settings.tutorialSeen })
    }

    @Test
    @Order(4)
    fun `Escape that cancels a key capture leaves Options open, the next one closes it`() {
        tap(GLFW.GLFW_KEY_ESCAPE)
        click("menu.opciones")
        click("options.tab.controls")
        press(keyLabel(game, game.settings.controls.keyCode(InputAction.INTERACT)))
        assertTrue(until { shows(game.text("options.controls.mouse")) && stage().keyboardFocus is TextButton })
        tap(GLFW.GLFW_KEY_ESCAPE)
        assertTrue(onApp { stage().keyboardFocus == null && shows(game.text("options.controls.mouse")) })
        assertEquals(InputAction.INTERACT.byDefault, onApp { game.settings.controls.keyCode(InputAction.INTERACT) })
        tap(GLFW.GLFW_KEY_ESCAPE)
        assertTrue(until { !shows(game.text("options.controls.mouse")) })
    }

    @Test
    @Order(5)
    fun `a sprite narrower than it is tall is one frame of the whole texture`() {
        val mods = Files.createTempDirectory("alvivik-mods").toFile()
        ImageIO.write(BufferedImage(8, 16, BufferedImage.TYPE_INT_ARGB), "png", File(mods, "p/sprites/estrecho.png").apply { parentFile.mkdirs() })
        val frames = onApp { Assets(mods, listOf("p")).frames("estrecho")!!.map { it.regionWidth to it.regionHeight } }
        assertEquals(listOf(8 to 16), frames)
    }
}
