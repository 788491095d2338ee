package alvivik.client

import alvivik.shared.ranking.CrashReport
import alvivik.shared.ranking.Feedback
import alvivik.shared.ranking.RankingRow
import alvivik.shared.ranking.RunStats
import alvivik.shared.ranking.ScoreSubmission
import alvivik.stubs.RankingServer
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.backends.headless.HeadlessApplication
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The online jobs through RankingClient, as the game calls it, against the stand-in server. */
class OnlineTest {
    private val app = HeadlessApplication(object : ApplicationAdapter() {})
    private val secret = Properties().apply { OnlineTest::class.java.classLoader.getResourceAsStream("clasificacion.properties")!!.use(::load) }
        .getProperty("secreto")
    private val stand = RankingServer(secret)
    private val http = stand.start(0)
    private val client = System.setProperty("alvivik.clasificacion", "http://localhost:${http.address.port}").let { RankingClient() }

    @AfterTest
    fun stop() { http.stop(0); app.exit() }

    /** Calls [call] and waits for the result it hands back on the app thread. */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): T {
        val done = CompletableFuture<Result<T>>()
        call { done.complete(it) }
        return done.get(20, TimeUnit.SECONDS).getOrThrow()
    }

    private fun score(name: String, points: Long, version: String = Version.full) =
        ScoreSubmission(name, points, 3, 2, 60, 7L, version)

    @Test
    fun `a sent score comes back with its position in its season`() {
        assertEquals(1, await { client.send(score("Ana", 300), it) }.position)
        assertEquals(2, await { client.send(score("Bea", 200), it) }.position)
        assertEquals(1, await { client.send(score("Otro", 100, "1.0.0-beta.1"), it) }.position)
    }

    @Test
    fun `the week and all-time lists hold the season's scores, best first`() {
        await<Any> { client.send(score("Ana", 100), it) }
        await<Any> { client.send(score("Bea", 500), it) }
        await<Any> { client.send(score("Otro", 900, "1.0.0-beta.1"), it) }
        for (week in listOf(true, false)) {
            val rows: List<RankingRow> = await { client.top(week, it) }
            assertEquals(listOf("Bea" to 1, "Ana" to 2), rows.map { it.name to it.position })
        }
    }

    @Test
    fun `a crash report, a feedback and run statistics are accepted`() {
        await { client.crash(CrashReport(Version.full, "Linux", "17", "java.lang.Error"), it) }
        await { client.feedback(Feedback(Version.full, "Me gusta el mechero"), it) }
        await { client.stats(RunStats("id", Version.full, "Bicho", 60, 3), it) }
        assertEquals(3, stand.reports.size)
        assertTrue(stand.reports.any { it is Feedback && it.text == "Me gusta el mechero" })
    }
}
