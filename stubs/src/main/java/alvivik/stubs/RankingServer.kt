// STAND-IN: not the game's real online server, which can't be had here. A small local server
// that does the real work of the ranking, reports and update publishing for the client to talk to.
package alvivik.stubs

import alvivik.shared.ranking.BodySignature
import alvivik.shared.ranking.CrashReport
import alvivik.shared.ranking.Feedback
import alvivik.shared.ranking.RankingRow
import alvivik.shared.ranking.RunStats
import alvivik.shared.ranking.ScoreSubmission
import alvivik.shared.ranking.Seasons
import alvivik.shared.ranking.SubmissionResponse
import alvivik.shared.update.UpdateSigning
import alvivik.shared.update.VersionManifest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The ranking (scores by season, week and all time), the signed reports (crashes, feedback, run
 * statistics) and, given a folder holding a newer build's zip, the update it publishes.
 */
class RankingServer(private val secret: String, private val publish: File? = null, publicKeyOut: File? = null) {
    private class Entry(val score: ScoreSubmission, val season: String, val date: Long)

    private val json = Json { ignoreUnknownKeys = true }
    private val scores = ArrayList<Entry>()
    val reports = ArrayList<Any>()
    private val keys = UpdateSigning.generateKeys()

    init {
        publicKeyOut?.let { it.parentFile?.mkdirs(); it.writeText(keys.first) }
    }

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/api/puntuaciones") { handle(it) { body -> score(body) } }
        createContext("/api/top") { ex -> handle(ex) { top(query(ex)) } }
        createContext("/api/fallos") { handle(it) { body -> report(it, body, CrashReport.serializer()) } }
        createContext("/api/opiniones") { handle(it) { body -> report(it, body, Feedback.serializer()) } }
        createContext("/api/estadisticas") { handle(it) { body -> report(it, body, RunStats.serializer()) } }
        createContext("/api/version") { handle(it) { version() } }
        createContext("/descargas/") { download(it) }
        start()
    }

    private class Refused(val status: Int) : Exception()

    /** Answers 200 with what [answer] returns, or the status it refuses with. */
    private fun handle(exchange: HttpExchange, answer: (String) -> String) = exchange.use {
        val (status, text) = runCatching { 200 to answer(it.requestBody.readBytes().decodeToString()) }
            .getOrElse { e -> ((e as? Refused)?.status ?: 400) to "" }
        val bytes = text.toByteArray()
        it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) it.responseBody.write(bytes)
    }

    @Synchronized
    private fun score(body: String): String {
        val s = json.decodeFromString(ScoreSubmission.serializer(), body)
        if (!s.signatureValid(secret)) throw Refused(403)
        val season = Seasons.fromVersion(s.version)
        scores += Entry(s, season, System.currentTimeMillis())
        val position = 1 + scores.count { it.season == season && it.score.score > s.score }
        println("puntuacion ${s.name} ${s.score} ($season): puesto $position")
        return json.encodeToString(SubmissionResponse.serializer(), SubmissionResponse(position))
    }

    @Synchronized
    private fun top(q: Map<String, String>): String {
        val season = q["temporada"] ?: Seasons.ALL
        val since = if (q["periodo"] == "semana") System.currentTimeMillis() - WEEK_MS else 0L
        val rows = scores.filter { (season == Seasons.ALL || it.season == season) && it.date >= since }
            .sortedByDescending { it.score.score }
            .take(q["limite"]?.toIntOrNull() ?: 20)
            .mapIndexed { i, e -> with(e.score) { RankingRow(i + 1, name, score, level, bestCombo, duration, e.date) } }
        return json.encodeToString(ListSerializer(RankingRow.serializer()), rows)
    }

    private fun <T : Any> report(exchange: HttpExchange, body: String, serializer: KSerializer<T>): String {
        if (!BodySignature.isValid(secret, body, exchange.requestHeaders.getFirst(BodySignature.HEADER))) throw Refused(403)
        val report = json.decodeFromString(serializer, body)
        synchronized(reports) { reports += report }
        println("${exchange.requestURI.path.substringAfterLast('/')}: ${report.toString().lines().joinToString(" ")}")
        return ""
    }

    /** The newest zip in the publishing folder, named NAME-BUILD.zip, if there is one. */
    private fun published(): Pair<File, Int>? = publish?.listFiles { f -> f.name.endsWith(".zip") }
        ?.mapNotNull { f -> f.name.removeSuffix(".zip").substringAfterLast('-').toIntOrNull()?.let { f to it } }
        ?.maxByOrNull { it.second }

    private fun version(): String {
        val (zip, build) = published() ?: throw Refused(404)
        val notes = File(zip.parentFile, "notas.txt").takeIf { it.isFile }?.readText()?.trim().orEmpty()
        val manifest = VersionManifest(build, "0.$build", "descargas/${zip.name}", zip.length(), UpdateSigning.sha256(zip), notes)
        return json.encodeToString(alvivik.shared.update.SignedVersion.serializer(), UpdateSigning.sign(manifest, keys.second))
    }

    private fun download(exchange: HttpExchange) = exchange.use {
        val zip = published()?.first?.takeIf { z -> z.name == it.requestURI.path.removePrefix("/descargas/") }
        if (zip == null) it.sendResponseHeaders(404, -1)
        else {
            it.sendResponseHeaders(200, zip.length())
            zip.inputStream().use { input -> input.copyTo(it.responseBody) }
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), Charsets.UTF_8) }

    companion object {
        const val WEEK_MS = 7L * 24 * 3600 * 1000
    }
}

/**
 * Options: --puerto N (else the port of the client's url), --secreto S (else the client's
 * clasificacion.properties), --publicar DIR (a folder holding NAME-BUILD.zip and notas.txt),
 * --clave-publica FILE (where the update public key is written).
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val props = Properties().apply { File("002_client/src/main/resources/clasificacion.properties").takeIf { it.isFile }?.reader()?.use(::load) }
    val port = options["puerto"]?.toInt() ?: java.net.URI(props.getProperty("url", "http://localhost:8765")).port
    val secret = options["secreto"] ?: props.getProperty("secreto", "")
    RankingServer(secret, options["publicar"]?.let(::File), options["clave-publica"]?.let(::File)).start(port)
    println("Stand-in ranking server on http://localhost:$port")
}
