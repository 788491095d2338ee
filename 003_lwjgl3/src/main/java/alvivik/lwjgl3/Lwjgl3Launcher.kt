package alvivik.lwjgl3

import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter
import alvivik.client.CrashReports
import alvivik.client.AlvivikGame
import kotlin.system.exitProcess

/** Lanza la versión de escritorio. */
fun main() {
  // Gestor de excepciones no capturadas
  Thread.setDefaultUncaughtExceptionHandler { _, e -> CrashReports.save(e) }
  // Si falla el arranque, guarda el informe y termina
  try {
    launchGame()
  } catch (e: Throwable) {
    CrashReports.save(e)
    // Muestra la traza en la consola
    e.printStackTrace()
    exitProcess(1)
  }
}

private fun launchGame() {
  val game = AlvivikGame()
  // Runs when called: before the application creates its graphics, the cast gives null and the
  // move is skipped.
  game.placeWindow = { x, y ->
    (Gdx.graphics as? Lwjgl3Graphics)?.window?.setPosition(x, y)
  }
  // Ventana
  val configuration = Lwjgl3ApplicationConfiguration()
  configuration.setTitle("Pandemónium")
  configuration.setWindowIcon(
    Files.FileType.Classpath,
    "icono/icono-128.png", "icono/icono-48.png", "icono/icono-32.png", "icono/icono-16.png"
  )
  configuration.setWindowedMode(1280, 720)
  // Rendimiento
  configuration.useVsync(true)
  // Read from the primary display; the cap sits just above it so vsync sets the pace.
  val refreshRate = Lwjgl3ApplicationConfiguration.getDisplayMode().refreshRate
  //   Limita los FPS al refresco de la pantalla más uno
  configuration.setForegroundFPS(refreshRate + 1)
  //   FPS cuando la ventana no tiene el foco
  configuration.setIdleFPS(15)
  // Audio: 32 voces simultáneas, búferes de 512 muestras, 9 búferes
  configuration.setAudioConfig(32, 512, 9)
  // Al perder el foco, avisa al juego
  configuration.setWindowListener(object : Lwjgl3WindowAdapter() {
    override fun focusLost() { game.onFocusLost() }
  })
  // Runs the game loop and returns only when the application ends; anything it throws reaches the
  // catch in main.
  Lwjgl3Application(game, configuration)
}
