package alvivik.client

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.backends.headless.HeadlessApplication
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Settings through libGDX's preferences, on a headless application. */
class SettingsTest {
    private val app = HeadlessApplication(object : ApplicationAdapter() {})
    private val profile = "prueba-${System.nanoTime()}"
    private val settings = System.setProperty("alvivik.perfil", profile).let { Settings() }

    @AfterTest
    fun cleanUp() {
        app.getPreferences("alvivik-$profile").clear()
        app.getPreferences("alvivik-$profile").flush()
        app.exit()
    }

    @Test
    fun `choices persist in the profile and a new store reads them back`() {
        assertNull(settings.stats)
        settings.stats = false
        settings.masterVolume = 3f
        settings.controls.assign(InputAction.DODGE, KeyNames.F)
        settings.playerName = "  Ana!  "
        val again = Settings()
        assertEquals(false, again.stats)
        assertEquals(1f, again.masterVolume)
        assertEquals(KeyNames.F, again.controls.keyCode(InputAction.DODGE))
        assertEquals(KeyNames.SPACE, again.controls.keyCode(InputAction.INTERACT))
        assertEquals("Ana", again.playerName)
        assertEquals(settings.installation, again.installation)
    }

    @Test
    fun `only a higher score is a record and a fusion is new only once`() {
        assertTrue(settings.recordRun(100, 3, 2))
        assertFalse(settings.recordRun(100, 9, 9))
        assertEquals(3, settings.recordLevel)
        assertTrue(settings.discover("Soplete"))
        assertFalse(settings.discover("Soplete"))
        settings.showHint("bruto")
        assertEquals(setOf("bruto"), Settings().seenHints)
    }
}
