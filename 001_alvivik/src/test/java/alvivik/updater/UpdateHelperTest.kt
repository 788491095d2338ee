package alvivik.updater

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdateHelperTest {
    private val root: Path = Files.createTempDirectory("alvivik-update")
    private val installation = root.resolve("Alvivik").createDirectories()
    private val newer = root.resolve("nueva").createDirectories()
    private val log = root.resolve("log/actualizar.log")
    private val launched = ArrayList<Path>()

    init {
        installation.resolve("Alvivik.exe").writeText("old")
        installation.resolve("app").createDirectories().resolve("old.jar").writeText("old")
    }

    @Test
    fun `the new version replaces the installation and is launched`() {
        newer.resolve("Alvivik.exe").writeText("new")
        newer.resolve("app").createDirectories().resolve("shared.jar").writeText("new")
        assertTrue(UpdateHelper.update(installation, newer, log) { launched.add(it) })
        assertEquals("new", installation.resolve("app/shared.jar").readText())
        assertFalse(installation.resolve("app/old.jar").exists())
        assertFalse(root.resolve("Alvivik.anterior").exists())
        assertEquals(listOf(installation), launched)
    }

    @Test
    fun `a new version without Alvivik exe keeps the old installation`() {
        newer.resolve("app").createDirectories().resolve("shared.jar").writeText("new")
        assertFalse(UpdateHelper.update(installation, newer, log) { launched.add(it) })
        assertEquals("old", installation.resolve("Alvivik.exe").readText())
        assertEquals(listOf(installation), launched)
        assertTrue(log.readText().contains("no Alvivik.exe"))
    }
}
