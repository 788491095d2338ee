package alvivik.shared.content

/**
 * Bolsa de frases: pick(clave, "default", {nombre: x})
 *
 * - pick(clave) elige una al azar y reemplaza {marcadores} por los valores
 *   entregados como pares (clave, valor).
 *
 * @param map las frases que consultaremos, agrupadas por nombre.
 * @param rng la función que elige; por defecto es random.
 */
class Texts(
    private val map: Map<String, List<String>>,
    private val rng: () -> Float = { Math.random().toFloat() },
) {
    /** Elige una frase de la clave y sustituye los marcadores {k} por los valores. */
    fun pick(key: String, byDefault: String = key, vararg values: Pair<String, Any?>): String {
        val list = map[key]
        // A missing or empty list falls back to byDefault, which is the key itself unless given.
        // The clamp keeps an rng of 1.0 in range; with 0.5 and three phrases, index 1.
        val tpl = if (list.isNullOrEmpty()) byDefault else list[(rng() * list.size).toInt().coerceIn(0, list.size - 1)]
        var out = tpl
        // Pairs apply in order, so a value containing a later marker gets replaced too; unmatched
        // markers stay as written.
        for ((k, v) in values) out = out.replace("{${k}}", v.toString())
        return out
    }

    /** ¿Hay frases para esa clave? */
    fun has(key: String): Boolean = !map[key].isNullOrEmpty()
}
