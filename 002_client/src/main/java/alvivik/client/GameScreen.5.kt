package alvivik.client

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Table
import ktx.app.KtxScreen
import alvivik.server.GameServer
import alvivik.server.Player
import alvivik.server.Tutorial
import alvivik.shared.ranking.Feedback
import alvivik.shared.ranking.RunStats
import alvivik.shared.ranking.ScoreSubmission

class GameScreen(internal val game: AlvivikGame) : KtxScreen {

    private lateinit var server: GameServer
    private var state = State.PLAYING
    private var runTime = 0f
    private var kills = 0
    private var runFusions = 0
    private val stage = Stage()
    private var tutorial: Tutorial? = null
    private var stateBeforeFeedback = State.PLAYING
    private var currentDeathPanel: Table? = null
    private var runClosed = false

    private enum class State { PLAYING, PAUSED, DEAD, CHOOSING, TUTORIAL_END, GIVING_FEEDBACK }

    // Panel de muerte: copy alto + desglose de la run + envío al ranking en el momento.
    private fun deathPanel(j: Player): Table {
        val t = Table(skin)
        t.background = skin.getDrawable("panel")
        t.pad(30f, 56f, 30f, 56f)

        t.add(label(game, game.text("muerte.titulo"), "titulo").apply { color = Style.RED }).colspan(2).row()
        val causa = j.cause.ifEmpty { "misterio" }
        val clave = "muerte.causa.$causa"
        // Uses the text specific to this cause when one exists, and otherwise falls back to the
        // generic cause text.
        t.add(label(game, if (game.texts.has(clave)) game.text(clave, causa) else game.text("muerte.causa", "causa" to causa))).colspan(2).row()
        t.add(label(game, game.text("muerte.frase"), "pequena").apply { color = Style.GRAY })
            .colspan(2).padTop(4f).padBottom(22f).row()

        // Desglose de la run.
        val segundos = runTime.toInt()
        val combo = server.world.chaos
        // Where the default locale groups digits with commas, 1234567 becomes "1,234,567" and then
        // "1.234.567".
        deathPanelItem(t, game.text("hud.death.score"), "%,d".format(combo.score).replace(',', '.'))
        deathPanelItem(t, game.text("hud.death.bestCombo"), "x${combo.bestMultiplier}")
        deathPanelItem(t, game.text("hud.death.level"), "${j.level}")
        // For example, 125 seconds shows as "2:05".
        deathPanelItem(t, game.text("hud.death.time"), "%d:%02d".format(segundos / 60, segundos % 60))
        deathPanelItem(t, game.text("hud.death.kills"), "$kills")
        deathPanelItem(t, game.text("hud.death.fusions"), "$runFusions")
        // Las stats de la run se mandan al morir, para todas las muertes — no solo a las records.
        sendStats(j.cause)
        // recordRun() runs first, so the run is always offered as a record. The gold label only
        // shows for a score above zero.
        if (game.settings.recordRun(combo.score, j.level, combo.bestMultiplier) && combo.score > 0) {
            t.add(label(game, game.text("muerte.record"), "grande").apply { color = Style.GOLD })
                .colspan(2).padTop(12f).row()
        } else {
            t.add(label(game, game.text("hud.death.record", "score" to pointsFormat(game.settings.recordScore)), "pequena"))
                .colspan(2).padTop(12f).row()
        }

        // Ranking público: el run se envía solo.
        val estado = label(game, "", "pequena")
        t.add(estado).colspan(2).padTop(4f).row()
        // The status label stays in the layout even when nothing is sent. A failed send clears its
        // text.
        if (game.ranking.isAvailable && combo.score > 0) {
            estado.setText(game.text("hud.death.sending"))
            val envio = ScoreSubmission(
                game.settings.playerName, combo.score, j.level, combo.bestMultiplier,
                runTime.toInt(), server.seed, Version.full,
            )
            game.ranking.send(envio) { resultado ->
                estado.setText(
                    resultado.fold(
                        onSuccess = { game.text("hud.death.globalRank", "rank" to it.rank) },
                        onFailure = { "" },
                    )
                )
            }
        }

        val botones = Table()
        botones.defaults().width(220f).height(50f).pad(6f)
        botones.add(button(game, game.text("muerte.reintentar")) { newRun() })
        botones.add(button(game, game.text("muerte.menu")) { exitToMenu() })
        t.add(botones).colspan(2).padTop(26f).row()

        // Seed + versión al pie.
        t.add(label(game, game.text("hud.death.seed", "version" to Version.visible, "seed" to server.seed), "pequena").apply { color = Style.DARK_GRAY })
            .colspan(2).padTop(14f)
        return t
    }

    /** Abre "dile al jefe" sobre la capa actual. */
    private fun openFeedback() {
        // Blocked while choosing, and while already open, so stateBeforeFeedback never becomes
        // GIVING_FEEDBACK and closing always has a layer to return to.
        if (state == State.GIVING_FEEDBACK || state == State.CHOOSING) return
        stateBeforeFeedback = state
        state = State.GIVING_FEEDBACK
        game.useCrosshair(false)   // sobre el formulario hay que ver el cursor
        val j = localPlayer()
        val c = server.world.chaos
        val contexto = Feedback(
            Version.full,
            "",
            runTime.toInt(),
            j?.level ?: 0,
            c.bestMultiplier,
            j?.weapon?.name.orEmpty().take(80),
            server.seed,
            tutorial != null,
        )
        showLayer(feedbackPanel(game, contexto, ::closeFeedback))
    }

    /** Vuelve a la capa desde donde se abrió el buzón. */
    internal fun closeFeedback() {
        stage.setKeyboardFocus(null)
        when (stateBeforeFeedback) {
            // Reuses the stored panel instead of calling deathPanel() again, which would send the
            // stats attempt and the ranking submission a second time.
            State.DEAD -> { state = State.DEAD; currentDeathPanel?.let(::showLayer) }
            State.TUTORIAL_END -> { state = State.TUTORIAL_END; showLayer(tutorialEndPanel()) }
            else -> pauseGame()
        }
    }

    private fun exitToMenu() {
        quit()
        game.goToMenu()
    }

    /**
     * Cierra la run al salir. En el tutorial no se mandan stats.
     *
     * Una run de menos de 20s se marca cerrada sin mandar nada; si no, se manda
     * como "abandono".
     */
    private fun quit() {
        // quit() can run before the server has been set, so the lateinit check avoids touching it
        // uninitialised.
        if (!::server.isInitialized || runClosed || tutorial != null) return
        // Runs under 20 seconds are closed without being reported as an abandon.
        if (runTime < 20f) { runClosed = true; return }
        sendStats("abandono")
    }

    /**
     * Stats de la run al servidor del ranking, una sola vez por run. Todo lo que
     * cuesta construir (mapa de cartas, recetas) queda dentro del gate: sin stats
     * o sin ranking no se paga coste alguno.
     */
    private fun sendStats(cause: String) {
        if (runClosed || tutorial != null) return
        // Marked as consumed before the settings and ranking checks, so a run with stats off or no
        // ranking still counts as sent and quit() will not try again.
        runClosed = true   // ya consumido: no se manda dos veces
        // stats is nullable, so an unset value counts as off.
        if (game.settings.stats != true || !game.ranking.isAvailable) return
        val j = localPlayer() ?: return
        val mundo = server.world
        // Solo recetas de este contenido.
        val recetas = game.content.fusions.map { it.name }.toSet()
        val combo = mundo.chaos
        game.ranking.stats(
            RunStats(
                game.settings.installation,
                Version.full,
                cause.ifEmpty { "misterio" }.take(60),
                runTime.toInt(),
                j.level,
                LinkedHashMap(j.cards),
                mundo.compendium.filter { it in recetas },
                combo.bestMultiplier,
                combo.score,
            )
        )
    }

    private fun keys(): Array<Pair<String, Any>> = run {
        val k = game.settings.controls
        val mover = listOf(InputAction.UP, InputAction.LEFT, InputAction.DOWN, InputAction.RIGHT)
            .map { keysT(k, it) }
            .let { if (it.all { tecla -> tecla.length == 1 }) it.joinToString("") else it.joinToString(" / ") }
        arrayOf(
            "mover" to mover,
            "rodar" to keysT(k, InputAction.DODGE),
            "patada" to keysT(k, InputAction.KICK),
            "interactuar" to keysT(k, InputAction.INTERACT),
            "anterior" to keysT(k, InputAction.PREVIOUS_WEAPON),
            "siguiente" to keysT(k, InputAction.NEXT_WEAPON),
            "opinar" to keysT(k, InputAction.FEEDBACK),
            "frasco1" to keysT(k, InputAction.FLASK_1),
            "frasco2" to keysT(k, InputAction.FLASK_2),
            "frasco3" to keysT(k, InputAction.FLASK_3),
            "frasco4" to keysT(k, InputAction.FLASK_4),
        )
    }
}
