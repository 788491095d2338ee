package alvivik.client

/** Ordena los índices de los elementos por su capa de dibujo. */
class LayerComparator(private val screen: GameScreen) : Comparator<Int> {
    /**
     * Both indices must be valid in screen.elements, or compare throws.
     */
    override fun compare(a: Int, b: Int): Int =
        screen.elements[a].layer.compareTo(screen.elements[b].layer)
}
