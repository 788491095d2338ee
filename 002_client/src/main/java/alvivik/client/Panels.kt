/*
 * Builds the scene2d menu panels for the compendium of fusions and the ranking, plus small helpers
 * for buttons, labels, viewport scaling and score formatting. Each panel is a Table with the
 * skin's "panel" background, a scrolling list and a back button whose callback the caller
 * supplies. The ranking panel fills its list later, inside the callback of ranking.top, and
 * switching tabs builds a new panel and swaps it into the parent in place of the old one.
 */
package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.viewport.ExtendViewport

/**
 * Wraps the action in a ChangeListener that ignores the event and the actor, so any change event
 * on this actor runs it.
 */
fun Actor.onChange(action: () -> Unit) {
    addListener(object : ChangeListener() {
        override fun changed(evento: ChangeListener.ChangeEvent?, ator: Actor?) {
            action()
        }
    })
}

/** Botao padrao: toca o som de botao e executa a acao. */
fun AlvivikGame.button(text: String, action: () -> Unit) =
    TextButton(text, style.skin).apply {
        // Inside apply, this is the TextButton, so this@button reaches the game's assets; the
        // sound plays before the action runs.
        onChange { this@button.assets.playSound("boton", 0.8f); action() }
    }

/** Redimensiona o tamanho base do mundo do ExtendViewport (zoom da camera). */
fun scaleUi(stage: Stage, scale: Float) {
    // A scale of 2 gives a minimum world of 640 x 360, so the UI looks twice as large; viewports
    // that are not ExtendViewport are left unchanged.
    val vp = stage.viewport
    if (vp is ExtendViewport) {
        vp.setMinWorldWidth(1280f / scale)
        vp.setMinWorldHeight(720f / scale)
    }
}

/** Texto com o estilo de label indicado da skin. */
fun AlvivikGame.label(text: String, labelStyle: String = "default"): Label =
    Label(text, style.skin, labelStyle)

// ---------------------------------------------------------------- paineis --

/** Compendio das fusoes: receitas descobertas, desconhecidas e fusoes avulsas. */
fun AlvivikGame.compendiumPanel(onBack: () -> Unit): Table {
    val skin = style.skin
    val descobertas = settings.discoveredFusions
    val fusoes = content.fusions
    // The known count only counts discovered names that match a fusion in content, so extra
    // discovered names never raise it above the total.
    val novidades = label(
        text("panels.compendium.count", "known" to fusoes.count { descobertas.contains(it.name) },
            "total" to fusoes.size),
        "pequena"
    )
    val lista = Table(skin).top().left().apply { defaults().left().padBottom(10f) }
    fusoes.forEach { f ->
        val receta = f.parts.joinToString(" + ") { content.parts[it]?.name ?: it }
        if (f.name in descobertas) {
            lista.add(label(f.name).apply { color = Style.FUSION }).row()
            // The negative top padding pulls the recipe line up under the fusion name.
            lista.add(label(receta, "pequena"))
                .padTop(-8f).padBottom(14f).row()
        } else {
            // Undiscovered fusions hide the name and recipe and show only the number of parts.
            lista.add(label("???").apply { color = Style.DARK_GRAY }).row()
            lista.add(
                label(
                    text("panels.compendium.undiscovered", "n" to f.parts.size),
                    "pequena"
                )
            ).padTop(-8f).padBottom(14f).row()
        }
    }
    // Discovered names that match no known fusion are listed apart, in alphabetical order.
    val outras = descobertas.filter { d -> fusoes.none { it.name == d } }.sorted()
    if (outras.isNotEmpty()) {
        lista.add(label(text("panels.compendium.other_fusions"), "grande"))
            .padTop(16f).padBottom(12f).row()
        outras.forEach { lista.add(label(it, "pequena")).padBottom(6f).row() }
    }
    return Table(skin).apply {
        background = skin.getDrawable("panel")
        pad(28f, 40f, 28f, 40f)
        add(label(text("panels.compendium.title"), labelStyle = "grande")).left()
        add(novidades).right().row()
        // The scroll pane spans both columns, under the title and the counter, and only scrolls
        // vertically.
        add(
            ScrollPane(lista, skin).apply {
                setFadeScrollBars(false); setScrollingDisabled(true, false)
            }
        ).colspan(2).width(620f).height(380f).padTop(16f).row()
        add(button(text("panels.back"), onBack)).colspan(2)
            .width(220f).padTop(20f)
    }
}

/** Ranking (semanal ou total) + recorde local; a lista e preenchida quando a consulta responde. */
fun AlvivikGame.rankingPanel(onBack: () -> Unit, week: Boolean = true): Table {
    val skin = style.skin
    val tab = Table(skin).apply {
        background = skin.getDrawable("panel")
        pad(28f, 40f, 28f, 40f)
    }
    tab.add(label(text("panels.ranking.title"), "grande")).left()
    val abas = Table()
    val semanaTxt = text("panels.ranking.week")
    val tudoTxt = text("panels.ranking.all_time")
    // Middle dots mark the active tab; pressing either tab, even the active one, rebuilds the
    // whole panel and queries again.
    abas.add(button(if (week) "\u00b7 $semanaTxt \u00b7" else semanaTxt) {
        trocarRanking(tab, onBack, true)
    }).width(150f).height(40f).padRight(6f)
    abas.add(button(if (!week) "\u00b7 $tudoTxt \u00b7" else tudoTxt) {
        trocarRanking(tab, onBack, false)
    }).width(150f).height(40f)
    tab.add(abas).right().row()
    val lista = Table(skin).top().left()
    // The loading placeholder stays until the query callback clears the list.
    lista.add(label(text("panels.ranking.loading"), "pequena")).left()
    tab.add(
        ScrollPane(lista, skin).apply {
            setScrollingDisabled(true, false); setFadeScrollBars(false)
        }
    ).colspan(2).width(620f).height(330f).padTop(14f).row()
    // A record score of zero or less counts as having no record.
    val rec = settings.recordScore
    val textoRecorde =
        if (rec > 0L) text("panels.ranking.record", "score" to pointsFormat(rec),
                "level" to settings.recordLevel, "combo" to settings.recordCombo)
        else text("panels.ranking.no_record")
    tab.add(
        label(textoRecorde, labelStyle = "pequena").apply { color = Style.GOLD }
    ).colspan(2).left().padTop(10f).row()
    tab.add(button(text("panels.back"), onBack)).colspan(2)
        .width(220f).padTop(16f)
    // On success with no rows the empty message is shown, and on failure two offline lines appear
    // instead.
    ranking.top(week) { resultado ->
        lista.clearChildren()
        resultado.getOrNull()?.let { linhas ->
            if (linhas.isEmpty()) lista.add(label(text("panels.ranking.empty"), "pequena")).left()
            val eu = settings.playerName
            linhas.forEach { l ->
                val cor = when { l.name == eu -> Style.GOLD; l.position <= 3 -> Color.WHITE; else -> Style.GRAY }
                // Each row fills four columns and ends the table row after the details column.
                lista.add(label("${l.position}.").apply { color = cor }).width(50f).left()
                lista.add(label(l.name).apply { color = cor }).width(250f).left()
                lista.add(label(pointsFormat(l.score)).apply { color = cor }).width(140f).right()
                lista.add(
                    label(
                        text("panels.ranking.row_details", "level" to l.level, "combo" to l.bestCombo),
                        "pequena"
                    )
                ).width(140f).right().row()
            }
        }
        resultado.exceptionOrNull()?.let {
            lista.add(label(text("panels.ranking.offline"), "pequena")).left().row()
            lista.add(label(text("panels.ranking.offline_hint"), "pequena")).left()
        }
    }
    return tab
}

/** Recarrega o ranking substituindo o painel atual no Container ou na celula da Table pai (troca de aba). */
private fun AlvivikGame.trocarRanking(atual: Table, onBack: () -> Unit, semana: Boolean) {
    // The new panel starts its own ranking query; if the parent is neither a Container nor a
    // Table, nothing is swapped.
    val novo = rankingPanel(onBack, semana)
    val pai = atual.parent
    if (pai is Container<*>) {
        @Suppress("UNCHECKED_CAST")
        (pai as Container<Actor>).actor = novo
    } else if (pai is Table) {
        // getCell returns null when the panel is not in a cell of that table, and then nothing
        // changes.
        pai.getCell(atual)?.setActor(novo)
    }
}

/** 12480 -> "12.480" (separador de milhar com ponto). */
fun pointsFormat(p: Long): String = "%,d".format(p).replace(',', '.')

private fun percent(valor: Float): String = "${(valor * 100).toInt()} %"
