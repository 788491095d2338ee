@file:JvmName("ControlsKt")

package alvivik.client

import com.badlogic.gdx.Input

// Nombre de cada tecla según el motor -> clave de texto para traducirla con el idioma
private val KEY_NAMES = mapOf(
    "Space" to "controls.key.space",
    "L-Shift" to "controls.key.shift_left",
    "R-Shift" to "controls.key.shift_right",
    "L-Ctrl" to "controls.key.ctrl_left",
    "R-Ctrl" to "controls.key.ctrl_right",
    "L-Alt" to "controls.key.alt_left",
    "R-Alt" to "controls.key.alt_right",
    "Enter" to "controls.key.enter",
    "Delete" to "controls.key.delete",
    "Backspace" to "controls.key.backspace",
    "Tab" to "controls.key.tab",
    "Escape" to "controls.key.escape",
    "Up" to "controls.key.up",
    "Down" to "controls.key.down",
    "Left" to "controls.key.left",
    "Right" to "controls.key.right",
)

/** Nombre legible de una tecla por su código. */
fun keyName(code: Int): String {
    // Codes the engine has no name for are shown as "?".
    val english = Input.Keys.toString(code) ?: return "?"
    // Mapped names become text keys for text(). Keys without an entry, such as letters, pass on in
    // the engine's English form.
    return KEY_NAMES[english] ?: english
}

/** Nombre de una tecla en el idioma elegido. */
fun keyLabel(game: AlvivikGame, code: Int) = game.text(keyName(code))
