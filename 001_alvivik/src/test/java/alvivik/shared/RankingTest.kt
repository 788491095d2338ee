package alvivik.shared

import alvivik.shared.ranking.BodySignature
import alvivik.shared.ranking.ScoreSubmission
import alvivik.shared.ranking.Seasons
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RankingTest {
    private val score = ScoreSubmission("Ana", 1200, 4, 3, 95, 42L, "0.3.0-alfa.2")

    @Test
    fun `a signed score is valid only with its secret and its text`() {
        val signed = score.signed("secreto")
        assertTrue(signed.signatureValid("secreto"))
        assertFalse(signed.signatureValid("otro"))
        assertFalse(signed.copy(score = 99999).signatureValid("secreto"))
        assertFalse(signed.signatureValid(""))
    }

    @Test
    fun `a body signature fails on a tampered body, an empty secret or no header`() {
        val body = """{"texto":"hola"}"""
        val signature = BodySignature.compute("secreto", body)
        assertTrue(BodySignature.isValid("secreto", body, signature))
        assertFalse(BodySignature.isValid("secreto", body.replace("hola", "adios"), signature))
        assertFalse(BodySignature.isValid("", body, signature))
        assertFalse(BodySignature.isValid("secreto", body, null))
    }

    @Test
    fun `the season is the release channel of the version`() {
        assertEquals("beta", Seasons.fromVersion("1.2.3-beta.4"))
        assertEquals(Seasons.PREALPHA, Seasons.fromVersion("1.2.3"))
        assertEquals(Seasons.PREALPHA, Seasons.fromVersion("1.2.3-beta"))
    }
}
