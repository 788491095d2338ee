package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.MathUtils
import ktx.app.KtxScreen
import alvivik.server.GameEvent
import alvivik.server.GameServer
import alvivik.shared.content.FlaskDef

// This file shows part 8 of the GameScreen class: the handler that reacts to game events by playing
// sounds, spawning visual effects, showing notices and emitting particles. The listed members
// belong to other parts of the class.
//
// Members used here, declared in other parts:
//   private fun getAssets(): Assets
//   private fun notify(text: String, color: Color, big: Boolean = false, style: String? = null, size: Float? = null)
//   private fun floater(text: String, x: Float, y: Float, color: Color)
//   private fun tierColor(m: Int, frenzy: Boolean): Color
//   private fun smokeAndEmbers(x: Float, y: Float, radius: Float)
//   private fun effect(x: Float, y: Float, color: Color, dimension: Float, duration: Float)
//   fun localPlayer(): Player?
//   private fun aimDirection(j: Player): Pair<Float, Float>
//   private fun color(hex: String): Color?
//   private class Remains
//   companion colors: KICK_EFFECT, MUZZLE_FLASH, EXPLOSION, ELECTRIC, SMOKE
class GameScreen(private val game: AlvivikGame) : KtxScreen {


    private lateinit var server: GameServer

    /**
     * Taken once at construction. Lookups below scan this list linearly.
     */
    private val flaskTypes: List<FlaskDef> = game.content.flasks.values.toList()

    private class Bolt(val x1: Float, val y1: Float, val x2: Float, val y2: Float, var health: Float = 0.18f)

    private val bolts = ArrayList<Bolt>()
    private val particles = Particles(240)

    private val remains = ArrayList<Remains>()

    private var runFusions = 0
    private var kills = 0                                               // baja
    // Id -> segundos de estirón (0.18 s).
    private val lunges = HashMap<Int, Float>()
    private var frenzyPending = false

    private fun process(e: GameEvent) {

        // Audio estéreo por posición en el mapa.
        val pan = (e.x / server.world.width * 2 - 1) * 0.7f

        // Pan maps e.x from 0..width onto -0.7..0.7. For example, an event at a quarter of the
        // width gives (0.25*2-1)*0.7 = -0.35. Unknown event types fall through to the empty else
        // branch.
        when (e.type) {
            "ataque" -> e.text?.toIntOrNull()?.let { lunges[it] = 0.18f }

            "rayo" -> {
                // Text is expected as "x;y". Pieces that fail to parse are dropped, so a bolt is
                // added only when exactly two floats remain. The sound plays either way.
                val pieces = e.text?.split(';')?.mapNotNull { it.toFloatOrNull() }
                if (pieces != null && pieces.size == 2) bolts += Bolt(e.x, e.y, pieces[0], pieces[1])
                getAssets().playSound("disparo_emisor", 0.7f, pan, 0.7f, 50)
            }

            "estallido" ->
            {
                // Volume is 0.4 + r*0.2, capped at 1. The default r of 1.5 gives 0.7, and any r of
                // 3 or more gives 1.
                getAssets().playSound("explosion", (0.4f + (e.text?.toFloatOrNull() ?: 1.5f) * 0.2f).coerceAtMost(1f), pan, 1.25f, 70)
                val r = e.text?.toFloatOrNull() ?: 1.5f
                // The flash size scales with the radius: 2.2 * 1.5 = 3.3 at the default.
                effect(e.x, e.y, EXPLOSION, 2.2f * r, 0.3f)
                smokeAndEmbers(e.x, e.y, r)
            }

            "onda" -> {
                val r = e.text?.toFloatOrNull() ?: 4f
                getAssets().playSound("explosion", 0.8f, pan, 0.7f, 0)
                effect(e.x, e.y, Style.OVERFLOW, r * 2.4f, 0.35f)
            }

            "rodar" -> {
                getAssets().playSound("rodar", 0.7f, pan)
            }

            "lanzar" -> getAssets().playSound("rodar", 0.5f, pan, 1.4f)

            "impacto" -> {
                getAssets().playSound("impacto", 0.6f, pan, delay = 60)
                effect(e.x, e.y, Color.WHITE, 0.9f, 0.1f)
                particles.emit(e.x, e.y, Color.WHITE, 3, 5f, 0.15f, 0.06f, true)
            }

            "patada" -> {
                val hit = e.text != null                                       // conecta o falla
                getAssets().playSound("patada", if (hit) 1f else 0.5f, pan, if (hit) 0.85f else 1.1f)
                if (hit) effect(e.x, e.y, KICK_EFFECT, 1.4f, 0.12f)
            }

            "aparece" -> {
                getAssets().playSound("recoger", 0.5f, pan, 0.6f)
                effect(e.x, e.y, Color.WHITE, 2f, 0.4f)
            }

            "nivel" -> {
                getAssets().playSound("fusion", 0.8f, delay = 0)
                effect(e.x, e.y, Style.EXPERIENCE, 5f, 0.6f)
            }

            "tramo" -> {
                val n = e.text?.toIntOrNull() ?: 1
                // Pitch rises 0.07 per tier. Tier 3 gives 0.9 + 0.21 = 1.11, and unparsable text
                // counts as tier 1.
                getAssets().playSound("subida", 1f, pitch = 0.9f + n * 0.07f, delay = 0)
                // Tier notices are suppressed during frenzy. The sound still plays.
                if (!server.world.chaos.inFrenzy) {
                    notify("x$n", tierColor(n, false), style = "titulo", size = 0.5f)
                    // Only tiers that have a "tramo.n" text get the second phrase.
                    if (game.texts.has("tramo.$n")) {
                        notify(game.text("tramo.$n"), tierColor(n, false), size = 0.8f)
                    }
                }
            }

            "puntos" -> floater("+${e.text}", e.x, e.y + 0.6f, tierColor(server.world.chaos.multiplier, false))

            "frenesi" -> {
                frenzyPending = true
                getAssets().playSound("frenesi", 1f, delay = 0)
                notify(game.text("frenesi"), Style.OVERFLOW, style = "titulo", size = 1.2f)
                notify(game.text("frenesi.frase"), Style.OVERFLOW, size = 1.2f)
            }

            "recoger" -> {
                val n = e.text ?: ""
                getAssets().playSound("recoger", 0.8f, pan)
                notify(game.text("hud.pickedUp", "name" to n), color = Color.WHITE)
            }

            "carta" -> {
                val card = game.content.cards.firstOrNull { it.id == e.text }
                if (card != null) {
                    notify(card.name, color = Style.rarityColor(card.rarity))
                }
            }

            "escudo" -> {
                getAssets().playSound("barril", 0.7f, pan, 1.5f)
                effect(e.x, e.y, Style.EXPERIENCE, 2.5f, 0.3f)
                notify(game.text("escudo"), Style.EXPERIENCE)
            }

            "cristal" ->
            {
                getAssets().playSound("recoger", 0.35f, pan, 1.6f + MathUtils.random(0f, 0.3f), 30)
                particles.emit(e.x, e.y, Style.EXPERIENCE, 5, 2.5f, 0.3f, 0.06f, true)
            }

            "suelta" ->
            {
                getAssets().playSound("recoger", 0.6f, pan, 0.8f)
                effect(e.x, e.y, Style.GOLD, 2f, 0.4f)
            }

            "salpica" ->
            {
                // Falls back to white when the text is missing or color() returns null.
                val c = e.text?.let { color(it) } ?: Color.WHITE
                getAssets().playSound("frasco", 0.4f, pan, 0.7f, 60)
                particles.emit(e.x, e.y, c, 10, 4f, 0.35f, 0.11f, radius = 5f)
            }

            "cohete" -> {
                getAssets().playSound("rodar", 1f, pan, 0.7f)
                effect(e.x, e.y, MUZZLE_FLASH, 1.8f, 0.2f)
            }

            "barril" -> {
                getAssets().playSound("barril", 0.9f, pan)
                effect(e.x, e.y, EXPLOSION, 2.5f, 0.25f)
                // Barrels are matched by name, enemies below as well, while flasks are matched by
                // id. An unmatched barrel bursts in gray.
                val barrel = game.content.barrels.values.firstOrNull { it.name == e.text }
                val burstColor = barrel?.let { color(it.color) } ?: Color.GRAY
                particles.emit(e.x, e.y, burstColor, 12, 6f, 0.45f, 0.13f, radius = 4f)
                particles.emit(e.x, e.y, SMOKE, 4, 1f, 0.9f, 0.4f, gravity = 0.8f, radius = 2f, drift = 0.6f)
            }

            "frasco" ->
            {
                val flask = flaskTypes.firstOrNull { it.id == e.text }
                getAssets().playSound("frasco", 0.8f, pan)
                val frascoColor = flask?.let { color(it.color) } ?: Color.WHITE
                // An unknown flask uses white and radius 1, giving a size of 2.4.
                effect(e.x, e.y, frascoColor, 2.4f * (flask?.radius ?: 1f), 0.3f)
                particles.emit(e.x, e.y, Color.WHITE, 5, 4f, 0.25f, 0.07f, true)
                particles.emit(e.x, e.y, frascoColor, 16, 6f, 0.4f, 0.12f, radius = 5f)
            }

            "disparo" ->
            {
                // The weapon-specific sound is tried first. The generic trigger sound plays only
                // when that call returns false.
                if (!getAssets().playSound("disparo_${e.text}", 0.8f, pan)) getAssets().playSound("disparo_gatillo", 0.8f, pan)
                // The flash is placed 0.7 units along the local player's aim, not at the event
                // position. Nothing is drawn when there is no local player.
                localPlayer()?.let { j ->
                    val (aimX, aimY) = aimDirection(j)
                    effect(j.x + aimX * 0.7f, j.y + aimY * 0.7f, MUZZLE_FLASH, 1.1f, 0.06f)
                }
            }

            "jugador_muerto" -> getAssets().playSound("jugador_muerto", 1f, pan)

            "combo_perdido" ->
            {
                getAssets().playSound("combo_perdido", 0.9f, delay = 0)
                // A missing multiplier is shown as "1".
                notify(game.text("combo.perdido", "m" to (e.text ?: "1")), color = Style.GRAY)
            }

            "desterrada" -> notify(game.text("hud.banished", "name" to (e.text ?: "")), color = Style.GRAY)

            "escudo_listo" -> getAssets().playSound("recoger", 0.5f, pitch = 1.2f)

            "etapa" ->
            {
                getAssets().playSound("combo_perdido", 0.7f, pitch = 0.6f, delay = 0)
                // Listar lo nuevo.
                val added = e.text ?: ""
                // Empty or missing text shows the generic stage message instead of a list.
                val title = if (added.isEmpty()) game.text("etapa.mas") else game.text("etapa.nuevos", "nombres" to added)
                notify(title, Style.RED, big = true)
            }

            "tutorial_etapa" -> {
                getAssets().playSound("fusion", 0.9f, pitch = 1.3f, delay = 0)
                effect(e.x, e.y, Style.GOLD, 4f, 0.5f)
            }

            "muerte" -> {
                // Every kill is counted, even when the enemy name matches no content.
                kills += 1
                getAssets().playSound("muerte", 0.8f, pan)
                val killed = game.content.enemies.values.firstOrNull { it.name == e.text }
                val c = killed?.let { color(it.color) } ?: Color.WHITE
                effect(e.x, e.y, c, 2f, 0.3f)
                // Remains are added only for a matched enemy, sized radius*2*1.45 (radius 0.5
                // gives 1.45). The flag is true when the local player is left of the kill, and
                // false when there is no local player.
                particles.emit(e.x, e.y, c, 10, 5f, 0.45f, 0.14f, radius = 4f)
                // Dejar los restos donde cayó, en la mirada q estaba.
                if (killed != null) remains.add(Remains(killed.id, e.x, e.y,
                    killed.radius * 2f * 1.45f, (localPlayer()?.x ?: e.x) < e.x))
            }

            "fusion" -> {
                runFusions += 1
                getAssets().playSound("fusion", 0.9f, pan)
                effect(e.x, e.y, Style.FUSION, 4f, 0.6f)
                val n = e.text ?: "?"
                // discover returns true the first time a name is seen. Only then is the big gold
                // notice shown.
                val isNew = game.settings.discover(n)
                if (isNew)
                    notify(game.text("fusion.nueva", "nombre" to n), Style.GOLD, big = true)

                else
                    notify(game.text("fusion", "nombre" to n), Style.FUSION)
            }

            "explosion" -> {
                getAssets().playSound("explosion", 1f, pan, delay = 150)
                // The flash is offset by half a unit and its size is random in 3..4.5 per event.
                effect(e.x + 0.5f, e.y + 0.5f, EXPLOSION, MathUtils.random(3f, 4.5f), 0.35f)
                smokeAndEmbers(e.x, e.y, 1.5f)   // nubes de humo y chispas.
            }

            "emite" -> {
                effect(e.x, e.y, ELECTRIC, 2.5f, 0.2f)
                particles.emit(e.x, e.y + 0.3f, ELECTRIC, 4, 4f, 0.15f, 0.06f, true)
            }

            "escupe" -> {
                getAssets().playSound("escupe", 0.7f, pan, delay = 80)
                e.text?.toIntOrNull()?.let { lunges[it] = 0.18f }
            }

            "sin_carga" -> {
                getAssets().playSound("boton", 0.6f, pitch = 0.6f, delay = 300)
                val name = e.text ?: ""
                notify(game.text("sin_carga", "nombre" to name), Style.DARK_GRAY)
            }
            else -> {}
        }
    }
}
