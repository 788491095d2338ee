package alvivik.client

import alvivik.shared.content.ElementDef

/** Ordena los índices de los elementos por su capa de dibujo. */
class LayerComparator(private val screen: GameScreen) : Comparator<Int> {
    /**
     * Both indices must be valid in screen.elements and hold an ElementDef, or compare throws.
     */
    override fun compare(a: Int, b: Int): Int =
        (screen.elements[a] as ElementDef).layer.compareTo((screen.elements[b] as ElementDef).layer)
}
