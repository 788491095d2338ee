package alvivik.client

import java.util.Properties

object Version {
    // Lido de `version.properties`: número, canal e build, com padrões se faltar.
    private val props = Properties().apply {
        // Without the resource nothing loads and every property takes its default.
        Version::class.java.classLoader.getResourceAsStream("version.properties")?.use { load(it) }
    }

    val number: String = props.getProperty("version", "0.0")
    val channel: String = props.getProperty("canal", "dev")
    /**
     * A non-numeric build falls back to 0.
     */
    val build: Int = props.getProperty("build", "0").toIntOrNull() ?: 0

    /** Versão completa: `1.2-dev.9`. */
    val full: String = "$number-$channel.$build"

    /** Para a interface: `Dev 1.2 · build 9`. */
    val visible: String
        get() = "${channel.replaceFirstChar { it.uppercase() }} $number · build $build"
}
