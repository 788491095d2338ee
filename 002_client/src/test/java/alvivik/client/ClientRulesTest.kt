package alvivik.client

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ClientRulesTest {
    private val folder: File = Files.createTempDirectory("alvivik-client").toFile()

    @Test
    fun `a rebound key already in use swaps with the other action, and restore brings the defaults back`() {
        val stored = HashMap<String, Int>()
        val controls = Controls(object : KeyStore {
            override fun read(key: String) = stored[key]
            override fun write(key: String, amount: Int) { stored[key] = amount }
            override fun delete(key: String) { stored.remove(key) }
        })
        controls.assign(InputAction.UP, KeyNames.S)
        assertEquals(KeyNames.S, controls.keyCode(InputAction.UP))
        assertEquals(KeyNames.W, controls.keyCode(InputAction.DOWN))
        controls.restore()
        assertEquals(KeyNames.W, controls.keyCode(InputAction.UP))
        assertTrue(stored.isEmpty())
    }

    @Test
    fun `a crash is saved, stays pending until discarded, and a long trace is cut to fit`() {
        CrashReports.save(IllegalStateException("boom"), folder)
        val pending = CrashReports.pending(folder)
        assertEquals(1, pending.size)
        assertTrue(CrashReports.read(pending[0])!!.stackTrace.startsWith("java.lang.IllegalStateException: boom"))
        CrashReports.discard(pending[0])
        assertTrue(CrashReports.pending(folder).isEmpty())

        val trace = "Error: first line\n" + (1..400).joinToString("\n") { "\tat alvivik.Frame$it(Frame.kt:$it)" }
        val report = CrashReports.create(trace)
        assertTrue(report.stackTrace.startsWith("Error: first line"))
        assertTrue(report.stackTrace.endsWith("(truncated)"))
        assertTrue(kotlinx.serialization.json.Json.encodeToString(alvivik.shared.ranking.CrashReport.serializer(), report)
            .toByteArray().size <= CrashReports.MAX_BYTES)
    }

    @Test
    fun `a ranking name keeps letters, digits and a few marks, up to 16, or becomes Anonimo`() {
        assertEquals("Ana", RankingClient.cleanName("  Ana!  "))
        assertEquals("Peña_1.x-yscript", RankingClient.cleanName("Peña_1.x-y<script>"))
        assertEquals(16, RankingClient.cleanName("a".repeat(40)).length)
        assertEquals("Anónimo", RankingClient.cleanName("!!!"))
    }

    @Test
    fun `unzip refuses an entry that escapes the destination`() {
        fun zip(vararg names: String) = File(folder, "u${names.size}.zip").also { f ->
            ZipOutputStream(f.outputStream()).use { z -> for (n in names) { z.putNextEntry(ZipEntry(n)); z.write(1) } }
        }
        val destination = File(folder, "nueva")
        Updater.unzip(zip("Alvivik/app/shared.jar", "Alvivik/Alvivik.exe"), destination)
        assertTrue(File(destination, "Alvivik/app/shared.jar").isFile)
        val e = assertFailsWith<Updater.Failure> { Updater.unzip(zip("ok.txt", "../fuera.txt", "x"), destination) }
        assertEquals("update.error.zip_slip", e.key)
        assertFalse(File(folder, "fuera.txt").exists())
    }
}
