package alvivik.shared.ranking

/** Temporadas del ranking: una por canal de lanzamiento. */
object Seasons {
    const val PREALPHA = "prealpha"
    const val ALL = "todas"

    /**
     * Deriva la temporada del canal de la `version` de la puntuación (p. ej. "1.2.3-beta.4").
     * Sin sufijo de canal válido cae en [PREALPHA].
     */
    fun fromVersion(version: String): String =
        withChannel.matchEntire(version)?.groupValues?.get(2) ?: PREALPHA

    /**
     * Group 2 is the channel: "1.2.3-beta.4" gives "beta", while "1.2.3", "1.2-RC.1" and
     * "1.2.3-beta" fall back.
     */
    private val withChannel = Regex("""^\d+(\.\d+)*-([a-z]+)\.\d+$""")
}
