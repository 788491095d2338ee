package alvivik.client

import java.io.File

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import alvivik.shared.ranking.CrashReport

/** Los fallos del cliente: se guardan en disco y quedan pendientes hasta descartarlos. */
object CrashReports {
    private val json = Json { ignoreUnknownKeys = true }
    const val MAX_BYTES = 3_800 // tamaño máximo del informe serializado
    private const val TRUNCADO = "\n\t… (truncated)"

    /** Carpeta de datos: configuración, progresión y fallos. */
    fun dataFolder(): File {
        // This property overrides the folder, ahead of APPDATA and the home directory.
        System.getProperty("alvivik.datos")?.let { return File(it) }
        val appData = System.getenv("APPDATA")
        return if (!appData.isNullOrEmpty()) File(appData, "Alvivik")
        else File(System.getProperty("user.home"), ".alvivik")
    }

    private fun folder() = File(dataFolder(), "fallos")

    /** Persiste el fallo en disco; cualquier error al guardarlo se ignora. */
    fun save(error: Throwable, folder: File = folder()) {
        // Every exception is swallowed, so saving a crash never raises a second failure.
        runCatching {
            folder.mkdirs()
            val report = create(error.stackTraceToString())
            // Millisecond timestamps keep pending() in time order. Two crashes in the same
            // millisecond share one file.
            val file = File(folder, "fallo-${System.currentTimeMillis()}.json")
            file.writeText(json.encodeToString(CrashReport.serializer(), report))
        }
    }

    /**
     * Monta el fallo que se guarda: los datos del equipo y el rastro, que se
     * recorta hasta que el conjunto entero cabe en MAX_BYTES.
     */
    fun create(stackTrace: String): CrashReport {
        val system = "${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
            System.getProperty("os.arch")
        val java = "${System.getProperty("java.version")} ${System.getProperty("java.vendor")}"
        // El presupuesto del rastro depende del peso real de los datos que lo acompañan
        val withoutTrace = CrashReport(Version.full, system.take(100), java.take(100), "")
        val margin = MAX_BYTES - json.encodeToString(CrashReport.serializer(), withoutTrace).length
        return CrashReport(Version.full, system.take(100), java.take(100), truncate(stackTrace, margin))
    }

    /** El rastro se parte por líneas, por el pie, hasta caber: el principio (el error) es lo que sirve. */
    fun truncate(stackTrace: String, maxBytes: Int): String {
        // byteSize measures the trace as a quoted, escaped JSON string in UTF-8 bytes, as it
        // appears inside the report.
        if (stackTrace.byteSize() <= maxBytes) return stackTrace
        var lines = stackTrace.lines()
        // At least one line is always kept, even if it alone exceeds the budget.
        while (lines.size > 1 && (lines.joinToString("\n") + TRUNCADO).byteSize() > maxBytes) {
            lines = lines.dropLast(1)
        }
        var result = lines.joinToString("\n") + TRUNCADO
        // A line still too large is cut 50 characters at a time, which can also remove the marker.
        // A budget of zero or less yields an empty string.
        while (result.byteSize() > maxBytes && result.isNotEmpty()) result = result.dropLast(50)
        return result
    }

    /** Los fallos pendientes, ordenados por nombre (del más viejo al más nuevo). */
    fun pending(folder: File = folder()): List<File> =
        folder.listFiles { f -> f.name.startsWith("fallo-") && f.name.endsWith(".json") }
            ?.sortedBy { it.name }.orEmpty()

    /** El fallo, o null si el archivo no se puede leer. */
    fun read(file: File): CrashReport? =
        runCatching { json.decodeFromString(CrashReport.serializer(), file.readText()) }.getOrNull()

    /** Borra el archivo del fallo. */
    fun discard(file: File) {
        // The delete result is ignored, so a file that cannot be deleted stays pending.
        file.delete()
    }

    private fun String.byteSize() = json.encodeToString(String.serializer(), this).toByteArray(Charsets.UTF_8).size
}
