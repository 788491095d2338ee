package alvivik.client

import alvivik.stubs.RankingServer
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The self-update as the menu drives it, against the stand-in server publishing a newer build. */
class UpdaterTest {
    private val classes = File(UpdaterTest::class.java.protectionDomain.codeSource.location.toURI())
    private val root: File = Files.createTempDirectory("alvivik-update").toFile()
    private val installation = File(root, "Alvivik")
    private val zip = File(root, "publicar/Alvivik-6.zip")

    init {
        // What an installed build of number 5 carries, in place before Updater and Version load it.
        val stand = RankingServer("secreto", zip.parentFile, File(classes, "actualizacion.pub"))
        File(classes, "version.properties").writeText("build=5\n")
        File(installation, "runtime/bin").mkdirs()
        File(installation, "app").mkdirs()
        File(installation, "Alvivik.exe").writeText("build 5")
        zip.parentFile.mkdirs()
        ZipOutputStream(zip.outputStream()).use { z ->
            for (name in listOf("Alvivik-6/Alvivik.exe", "Alvivik-6/runtime/bin/java", "Alvivik-6/app/shared.jar")) {
                z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray())
            }
        }
        System.setProperty("alvivik.instalacion", installation.path)
        System.setProperty("alvivik.clasificacion", "http://localhost:${stand.start(0).address.port}")
    }

    @AfterTest
    fun cleanUp() {
        File(classes, "actualizacion.pub").delete()
        File(classes, "version.properties").delete()
    }

    private fun until(condition: () -> Boolean): Boolean {
        repeat(400) { if (condition()) return true; Thread.sleep(50) }
        return condition()
    }

    @Test
    fun `a newer signed build is offered, and a download that differs from its manifest fails and stages nothing`() {
        assertTrue(Updater.enabled)
        Updater.check()
        assertTrue(until { Updater.state is Updater.State.Available })
        assertEquals(6, (Updater.state as Updater.State.Available).manifest.build)

        // Same size, other bytes: the sha256 no longer matches the signed manifest.
        val bytes = zip.readBytes().also { it[10] = (it[10] + 1).toByte() }
        zip.writeBytes(bytes)
        Updater.update()
        assertTrue(until { Updater.state is Updater.State.Failed })
        assertEquals("update.error.mismatch", (Updater.state as Updater.State.Failed).reason)
        assertFalse(File(Updater.tempDir, "nueva").exists())
        assertEquals("build 5", File(installation, "Alvivik.exe").readText())
    }
}
