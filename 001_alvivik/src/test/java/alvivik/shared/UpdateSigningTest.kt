package alvivik.shared

import alvivik.shared.update.SignedVersion
import alvivik.shared.update.UpdateSigning
import alvivik.shared.update.VersionManifest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

class UpdateSigningTest {
    private val keys = UpdateSigning.generateKeys()
    private val manifest = VersionManifest(8, "0.8.0", "descargas/alvivik-8.zip", 1234, "a".repeat(64), "notas")
    private fun text(s: SignedVersion) = Json.encodeToString(SignedVersion.serializer(), s)

    @Test
    fun `a signed manifest reads back only with its public key and untouched`() {
        val signed = UpdateSigning.sign(manifest, keys.second)
        assertEquals(manifest, UpdateSigning.read(text(signed), keys.first))
        assertNull(UpdateSigning.read(text(signed), UpdateSigning.generateKeys().first))
        assertNull(UpdateSigning.read(text(signed.copy(manifest = signed.manifest.replace("0.8.0", "0.9.0"))), keys.first))
    }

    @Test
    fun `a validly signed manifest with a field out of range is refused`() {
        for (bad in listOf(manifest.copy(build = 0), manifest.copy(size = 0), manifest.copy(sha256 = "xyz"),
            manifest.copy(url = "descargas/../x.zip"), manifest.copy(url = "http://otro/x.zip"))) {
            assertNull(UpdateSigning.read(text(UpdateSigning.sign(bad, keys.second)), keys.first))
        }
    }

    @Test
    fun `only a higher build over an installed build is newer`() {
        assertTrue(UpdateSigning.isNewer(7, manifest))
        assertFalse(UpdateSigning.isNewer(8, manifest))
        assertFalse(UpdateSigning.isNewer(0, manifest))
        assertFalse(UpdateSigning.isNewer(7, null))
    }

    @Test
    fun `sha256 is the lowercase hex digest of the file`() {
        val f = File.createTempFile("alvivik", ".bin").apply { writeText("abc"); deleteOnExit() }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdateSigning.sha256(f))
    }
}
