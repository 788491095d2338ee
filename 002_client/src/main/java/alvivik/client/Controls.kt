package alvivik.client

/** Las teclas de cada acción del jugador y su persistencia. */
class Controls(private val store: KeyStore) {

    /**
     * An action with no stored key falls back to its default, so only remapped keys use the store.
     */
    fun keyCode(action: InputAction): Int = store.read(key(action)) ?: action.byDefault

    /** Asigna una tecla; si ya estaba en uso, intercambian (ningún vacío). */
    fun assign(action: InputAction, keyCode: Int) {
        // This is read before saving, because afterwards it would return the new key.
        val anterior = keyCode(action)
        InputAction.entries.firstOrNull { it != action && keyCode(it) == keyCode }?.let { otra ->
            save(otra, anterior)
        }
        save(action, keyCode)
    }

    /** Vuelven las teclas por defecto. */
    fun restore() = InputAction.entries.forEach { store.delete(key(it)) }

    /**
     * Saving a default deletes the entry, so restore and a manual reset leave the store in the
     * same state.
     */
    private fun save(action: InputAction, keyCode: Int) =
        if (keyCode == action.byDefault) store.delete(key(action)) else store.write(key(action), keyCode)

    private fun key(action: InputAction) = "tecla.${action.name}"
}
