/*
 * Shows the updater's status as a one-row table that reads Updater.state on every act call. While
 * downloading, the progress bar and its label are refreshed every frame. The row's widgets are
 * cleared and rebuilt only when the state changes to a different class, so the same bar and label
 * stay in place for the whole download. The restart state makes the application exit.
 */
package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Table

class UpdateNotice(private val game: AlvivikGame) : Table() {
    // Estado já desenhado: as linhas só são reconstruídas quando ele muda de classe;
    // valor e texto do download são atualizados a cada frame.
    private var shown: Updater.State? = null

    /**
     * The bar runs from 0 to 1 in steps of 0.001, so Downloading.fraction is used directly as its
     * value.
     */
    private val bar = ProgressBar(0f, 1f, 0.001f, false, game.style.skin, "experiencia")
    private val text = game.label("", "pequena")

    override fun act(delta: Float) {
        super.act(delta)
        val state = Updater.state

        if (state is Updater.State.Downloading) {
            bar.value = state.fraction
            // The percent is truncated, so a fraction of 0.567 shows 56.
            text.setText(
                game.text("update.downloading", "build" to state.manifest.build, "percent" to (state.fraction * 100).toInt()),
            )
        }

        // Reinício pedido: encerra a aplicação.
        if (state == Updater.State.Restart) Gdx.app.exit()

        // Entre "baixando 56%" e "baixando 57%" a linha não muda: não reconstruir.
        if (shown?.javaClass == state.javaClass) return
        shown = state
        // Removes the previous state's widgets. The shared `text` and `bar` are added again in the
        // Downloading branch.
        clearChildren()

        when (state) {
            is Updater.State.Available -> {
                // Blank notes produce an empty string, so no separator dangles after the build
                // number.
                val notes = if (state.manifest.notes.isBlank()) "" else "  ·  ${state.manifest.notes}"
                add(
                    game.label(game.text("update.available", "build" to state.manifest.build, "notes" to notes), "pequena")
                        .apply {
                            color = Style.GOLD
                            setEllipsis(true)
                        },
                ).maxWidth(620f).padRight(12f)

                // Clicking calls Updater.update. The resulting state change rebuilds this row on a
                // later frame.
                add(game.button(game.text("update.button")) { Updater.update() }).width(150f).height(36f)
            }

            is Updater.State.Downloading -> {
                text.color = Style.GRAY
                add(text).padRight(12f)
                add(bar).width(240f)
            }

            Updater.State.Restart ->
                add(game.label(game.text("update.restarting"), "pequena").apply { color = Style.GOLD })

            is Updater.State.Failed ->
                add(
                    game.label(game.text("update.failed", "reason" to game.text(state.reason, *state.values.toTypedArray())), "pequena")
                        .apply { color = Style.DARK_GRAY },
                )

            // None leaves the row empty after clearChildren.
            Updater.State.None -> Unit
        }
    }
}
