package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.net.HttpRequestBuilder
import kotlinx.serialization.json.Json
import alvivik.shared.ranking.BodySignature
import alvivik.shared.ranking.CrashReport
import alvivik.shared.ranking.Feedback
import alvivik.shared.ranking.RankingRow
import alvivik.shared.ranking.RunStats
import alvivik.shared.ranking.ScoreSubmission
import alvivik.shared.ranking.SubmissionResponse
import java.util.Properties

/**
 * Cliente del ranking online. Lee la dirección y el secreto de `clasificacion.properties`,
 * que se carga con el classloader como cualquier recurso.
 *
 * Todo es un `POST`/`GET` asíncrono de `Gdx.net`: el resultado vuelve al hilo de la app por
 * `Gdx.app.postRunnable`, así el llamador toca la UI sin más preguntas.
 */
class RankingClient {
  private val url: String
  private val secret: String
  private val json = Json { ignoreUnknownKeys = true }

  init {
    // Orden: propiedad de sistema (`-Dpandemonium.clasificacion=…`) → properties del jar → vacío.
    val props = Properties()
    // A missing resource leaves props empty, and the url then falls back to the empty string.
    javaClass.classLoader.getResourceAsStream("clasificacion.properties")?.use(props::load)
    // Trimming the trailing slash keeps "$url/api/…" from producing a double slash. A system
    // property set to an empty value also disables the client.
    url = (System.getProperty("alvivik.clasificacion") ?: props.getProperty("url", ""))
      .trimEnd('/')
    secret = props.getProperty("secreto", "")
  }

  /** ¿Hay servidor configurado? Si no, toda llamada falla con IllegalStateException. */
  val isAvailable: Boolean get() = url.isNotEmpty()

  /**
   * Manda la puntuación firmada. Devuelve la respuesta del servidor o el error por Result.
   */
  fun send(submission: ScoreSubmission, onDone: (Result<SubmissionResponse>) -> Unit) {
    // Scores carry their signature inside the body, while reports sign the body in the X-Firma
    // header.
    val body = json.encodeToString(ScoreSubmission.serializer(), submission.signed(secret))
    val req = HttpRequestBuilder().newRequest()
      .method(Net.HttpMethods.POST)
      .url("$url/api/puntuaciones")
      .header("Content-Type", "application/json")
      .content(body)
      .timeout(TIME_MS)
      .build()
    execute(req, onDone) { json.decodeFromString(SubmissionResponse.serializer(), it) }
  }

  /** Envía un informe de fallo. */
  fun crash(f: CrashReport, onDone: (Result<Unit>) -> Unit) =
    report("fallos", json.encodeToString(CrashReport.serializer(), f), onDone)

  /** Buzón de opiniones. Va firmado en cabecera como el resto de informes. */
  fun feedback(o: Feedback, onDone: (Result<Unit>) -> Unit) =
    report("opiniones", json.encodeToString(Feedback.serializer(), o), onDone)

  /** Estadísticas de la partida. Por defecto se ignora el resultado. */
  fun stats(e: RunStats, onDone: (Result<Unit>) -> Unit = {}) =
    report("estadisticas", json.encodeToString(RunStats.serializer(), e), onDone)

  /**
   * POST JSON con firma en `X-Firma`, sin respuesta que leer.
   */
  private fun report(path: String, body: String, onDone: (Result<Unit>) -> Unit) {
    val req = HttpRequestBuilder().newRequest()
      .method(Net.HttpMethods.POST)
      .url("$url/api/$path")
      .header("Content-Type", "application/json; charset=utf-8")
      .header("X-Firma", BodySignature.compute(secret, body))
      .content(body)
      .timeout(TIME_MS)
      .build()
    // The body is ignored, so any 2xx counts as success.
    execute(req, onDone) { }
  }

  /**
   * Clasificación de la temporada actual: semana si [week]; si no, de siempre.
   */
  fun top(week: Boolean, onDone: (Result<List<RankingRow>>) -> Unit) {
    val periodo = if (week) "semana" else "siempre"
    val req = HttpRequestBuilder().newRequest()
      .method(Net.HttpMethods.GET)
      .url("$url/api/top?limite=20&periodo=$periodo&temporada=${Version.channel}")
      .timeout(TIME_MS)
      .build()
    execute(req, onDone) { json.decodeFromString<List<RankingRow>>(it) }
  }

  // Sin servidor configurado falla enseguida; si no, el cuerpo de una respuesta 2xx pasa por
  // [read] y el resultado vuelve por `Gdx.app.postRunnable`.
  private fun <T> execute(request: Net.HttpRequest, onDone: (Result<T>) -> Unit, read: (String) -> T) {
    // This failure is delivered right away on the calling thread, not through postRunnable.
    if (!isAvailable) {
      onDone(Result.failure(IllegalStateException("no server configured")))
      return
    }
    Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
      override fun handleHttpResponse(resp: Net.HttpResponse) {
        val status = resp.status.statusCode
        // The body is read on the network callback thread before handing off, because only the
        // result is passed to the app thread.
        val body = resp.resultAsString
        // Non-2xx answers drop the body and keep only the status. A parse error from read becomes
        // a failure through runCatching instead of throwing.
        val out = if (status !in 200..299) Result.failure(IllegalStateException("HTTP $status"))
        else runCatching { read(body) }
        Gdx.app.postRunnable { onDone(out) }
      }
      override fun failed(t: Throwable) = Gdx.app.postRunnable { onDone(Result.failure(t)) }
      override fun cancelled() = Gdx.app.postRunnable { onDone(Result.failure(IllegalStateException("cancelled"))) }
    })
  }

  companion object {
    // Tiempo máximo de espera por petición, en milisegundos.
    private const val TIME_MS = 8000

    /**
     * Sanea el nombre: solo letras, dígitos y ` _.-`, sin espacios en los extremos y con 16 de
     * longitud máxima; si tras filtrar queda vacío → "Anónimo".
     */
    fun cleanName(name: String): String {
      // The filter keeps Unicode letters such as ñ. "  Ana!  " becomes "Ana", and "!!!" ends up
      // empty and becomes "Anónimo".
      val limpio = name.filter { it.isLetterOrDigit() || it in " _.-" }.trim().take(16).trimEnd()
      return if (limpio.isEmpty()) "Anónimo" else limpio
    }
  }
}
