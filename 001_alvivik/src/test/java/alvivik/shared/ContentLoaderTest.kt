package alvivik.shared

import alvivik.shared.content.ContentLoader
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ContentLoaderTest {
    private val mods: File = Files.createTempDirectory("mods").toFile()

    /** Writes a pack [id] with its mod.json, the enemy the default difficulty names, and the given files. */
    private fun pack(id: String, vararg files: Pair<String, String>, needs: String = "") {
        val dir = File(mods, id).apply { mkdirs() }
        File(dir, "mod.json").writeText("""{"id":"$id","nombre":"$id","version":"1","dependencias":[$needs]}""")
        File(dir, "enemigos.json").writeText("""[{"id":"bicho","nombre":"Bicho","vida":1,"velocidad":1,"dano":1,"color":"fff"}]""")
        for ((name, text) in files) File(dir, name).writeText(text)
    }

    private fun fails(vararg active: String) = assertFailsWith<IllegalArgumentException> { ContentLoader.load(mods, active.toList()) }.message!!

    @Test
    fun `a reaction on an unknown element is refused`() {
        pack("core", "elementos.json" to """[{"id":"agua","color":"fff"}]""",
            "reacciones.json" to """[{"id":"r","tipo":"celda","requiere":["lava"]}]""")
        assertTrue("unknown element 'lava'" in fails("core"))
    }

    @Test
    fun `a pack must come after the packs it needs`() {
        pack("core")
        pack("extra", needs = "\"core\"")
        assertTrue("needs these to be loaded first" in fails("extra", "core"))
        assertEquals(2, ContentLoader.load(mods, listOf("core", "extra")).packs.size)
    }

    @Test
    fun `a weapon with a part of the wrong type is refused`() {
        pack("core", "piezas.json" to """[{"id":"g","tipo":"disparador","nombre":"G"},{"id":"b","tipo":"proyectil","nombre":"B"}]""",
            "armas.json" to """[{"id":"w","nombre":"W","disparador":"b","proyectil":"b"}]""")
        assertTrue("'b' is PROJECTILE but TRIGGER was expected" in fails("core"))
    }

    @Test
    fun `chaos tiers out of order are refused`() {
        pack("core", "caos.json" to """{"tramos":[{"desde":0},{"desde":30},{"desde":30}]}""")
        assertTrue("sorted" in fails("core"))
    }

    @Test
    fun `strict mode refuses an unknown key`() {
        pack("core", "reglas.json" to """{"velocidadJugadr":9}""")
        ContentLoader.load(mods)
        assertFailsWith<Exception> { ContentLoader.load(mods, strict = true) }
    }
}
