/*
 * Lists each player action with the text key of its label and its default key code; Controls falls
 * back to byDefault when nothing is stored.
 */
package alvivik.client

/** Las acciones del jugador, con su clave de texto y su tecla por defecto. */
enum class InputAction(val displayName: String, val byDefault: Int) {
    /**
     * Saved bindings are keyed by entry name, so renaming an entry drops its stored key.
     */
    UP("controls.up", KeyNames.W),
    DOWN("controls.down", KeyNames.S),
    LEFT("controls.left", KeyNames.A),
    RIGHT("controls.right", KeyNames.D),
    DODGE("controls.dodge", KeyNames.SPACE),
    KICK("controls.kick", KeyNames.SHIFT_LEFT),
    INTERACT("controls.interact", KeyNames.F),
    PREVIOUS_WEAPON("controls.previous_weapon", KeyNames.Q),
    NEXT_WEAPON("controls.next_weapon", KeyNames.E),
    FLASK_1("controls.flask_1", KeyNames.NUM_1),
    FLASK_2("controls.flask_2", KeyNames.NUM_2),
    FLASK_3("controls.flask_3", KeyNames.NUM_3),
    FLASK_4("controls.flask_4", KeyNames.NUM_4),
    RESTART("controls.restart", KeyNames.R),
    FEEDBACK("controls.feedback", KeyNames.F8),
}
