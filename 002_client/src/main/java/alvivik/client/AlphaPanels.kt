/*
 * Builds four scene2d panels for AlvivikGame: a feedback form, a statistics consent prompt, a
 * pending crash report prompt and a credits list. Each one is a skinned Table with the "panel"
 * background, made from the game's text, label and button helpers, and it returns control through
 * the callback passed in. The feedback and crash panels call ranking asynchronously. Their result
 * callbacks update a status label, and on success they schedule the close callback after a short
 * delay using Actions. The consent panel stores the choice in settings.stats before calling
 * onChoose.
 */
package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextArea
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import java.io.File
import alvivik.shared.ranking.Feedback

/** Largest feedback message accepted, in characters. */
const val FEEDBACK_MAX = 1000

/**
 * Free-form feedback panel.
 */
fun AlvivikGame.feedbackPanel(context: Feedback, onClose: () -> Unit): Table {
    val skin = style.skin
    val panel = Table(skin).apply {
        background = skin.getDrawable("panel")
        pad(26f, 40f, 26f, 40f)
    }
    panel.add(label(text("opinion.titulo"), "grande").apply { color = Style.GOLD })
        .left().colspan(2).row()
    panel.add(label(text("opinion.subtitulo"), "pequena").apply {
        setWrap(true); color = Style.GRAY
    }).width(620f).left().colspan(2).padTop(4f).row()

    val area = TextArea("", skin).apply {
        // The cap on typed input and the counter's denominator both come from FEEDBACK_MAX, so
        // they cannot drift apart.
        maxLength = FEEDBACK_MAX
        messageText = text("opinion.pista")
    }
    panel.add(area).width(620f).height(170f).colspan(2).padTop(12f).row()

    val counter = label("0 / $FEEDBACK_MAX", "pequena").apply { color = Style.DARK_GRAY }
    val status = label("", "pequena").apply { setWrap(true) }
    // The counter is refreshed from the field listener, so after each keystroke it shows the
    // current length, for example "12 / 1000".
    area.setTextFieldListener { field, _ ->
        counter.setText("${field.text.length} / $FEEDBACK_MAX")
    }
    // Status and counter share one two-column row, with status on the left and counter on the
    // right; this is why the earlier rows use colspan(2).
    panel.add(status).width(480f).left().padTop(6f)
    panel.add(counter).right().padTop(6f).row()

    val actions = Table().apply { defaults().height(48f).pad(6f) }
    // The button is created with an empty action and wired afterwards, because the handler needs
    // to refer to send itself in order to disable it.
    val send: TextButton = button(text("opinion.enviar")) { }
    send.onChange {
        // The text is trimmed, so input that is only whitespace counts as empty and nothing is
        // sent; the trimmed text is what gets submitted.
        val written = area.text.trim()
        if (written.isEmpty()) {
            status.setText(text("opinion.vacia")); status.color = Style.GRAY
            return@onChange
        }
        // Both early exits leave the button enabled, so the user can fix the input or retry later.
        if (!ranking.isAvailable) {
            status.setText(text("alpha.feedback.no_server")); status.color = Style.RED
            return@onChange
        }
        // Disabling the button blocks a second submission while the request is in flight; only the
        // failure branch enables it again.
        send.isDisabled = true
        status.setText(text("alpha.sending")); status.color = Style.GRAY
        // copy replaces only the text of the Feedback passed in; every other field is sent
        // unchanged.
        ranking.feedback(context.copy(text = written)) { r ->
            r.onSuccess {
                status.setText(text("opinion.gracias")); status.color = Style.GOLD
                area.isDisabled = true
                // The 1.4 s delay keeps the thank-you message visible before onClose removes the
                // panel.
                panel.addAction(Actions.sequence(Actions.delay(1.4f), Actions.run { onClose() }))
            }.onFailure {
                status.setText(text("opinion.error")); status.color = Style.RED
                send.isDisabled = false
            }
        }
    }
    actions.add(send).width(200f)
    actions.add(button(text("opinion.cancelar"), onClose)).width(200f)
    panel.add(actions).colspan(2).padTop(14f)
    // Focus is requested through an action because the panel has no stage while it is being built;
    // the action runs on the first act after the panel is added. If there is no stage, nothing
    // happens.
    panel.addAction(Actions.run { panel.stage?.setKeyboardFocus(area) })
    return panel
}

/**
 * Statistics consent; the choice is stored in the settings.
 */
fun AlvivikGame.statsPermissionPanel(onChoose: () -> Unit): Table {
    val skin = style.skin
    val panel = Table(skin).apply {
        background = skin.getDrawable("panel")
        pad(30f, 46f, 30f, 46f)
    }
    panel.add(label(text("estadisticas.titulo"), "grande").apply { color = Style.GOLD }).row()
    panel.add(label(text("estadisticas.texto"), "default").apply {
        setWrap(true); setAlignment(Align.center)
    }).width(600f).padTop(12f).row()
    panel.add(label(text("options.stats.details"), "pequena").apply {
        setWrap(true); setAlignment(Align.center); color = Style.GRAY
    }).width(600f).padTop(12f).row()
    panel.add(label(text("alpha.stats.change_later"), "pequena").apply {
        color = Style.DARK_GRAY
    }).padTop(10f).row()

    val choice = Table().apply { defaults().height(50f).pad(6f) }
    // The setting is written before onChoose, so the callback already sees the stored choice; both
    // buttons follow this same order.
    choice.add(button(text("estadisticas.si")) {
        settings.stats = true; onChoose()
    }).width(260f)
    choice.add(button(text("estadisticas.no")) {
        settings.stats = false; onChoose()
    }).width(200f)
    panel.add(choice).padTop(20f)
    return panel
}

/**
 * Pending crash reports. Besides the "send / discard / later" choice, this
 * panel shows a sample of the first readable captured trace.
 */
fun AlvivikGame.crashesPanel(pending: List<File>, onDone: () -> Unit): Table {
    val skin = style.skin
    val panel = Table(skin).apply {
        background = skin.getDrawable("panel")
        pad(28f, 44f, 28f, 44f)
    }
    panel.add(label(text("fallo.titulo"), "grande").apply { color = Style.RED }).row()
    // One report uses the singular text, and any other count passes the count as "n" to the plural
    // text.
    val intro = if (pending.size == 1) text("fallo.texto")
    else text("fallo.texto.varios", "n" to pending.size)
    panel.add(label(intro).apply { setWrap(true); setAlignment(Align.center) })
        .width(600f).padTop(10f).row()

    // Unreadable files are skipped until one parses; if none parses, or the list is empty, the
    // sample box is left out.
    val sample = pending.firstNotNullOfOrNull { CrashReports.read(it) }
    if (sample != null) {
        // The trace is cut to six lines and tabs become four spaces, so the sample fits the
        // 600x130 scroll box.
        val shown = buildString {
            append(
                text(
                    "alpha.crash.sample",
                    "version" to sample.version,
                    "system" to sample.system,
                    "java" to sample.java,
                )
            )
            append('\n')
            // Show only the first frames of the trace.
            append(sample.stackTrace.lines().take(6).joinToString("\n").replace("\t", "    "))
        }
        val detail = label(shown, "pequena").apply { setWrap(true); color = Style.GRAY }
        val scroll = ScrollPane(detail, skin).apply { setFadeScrollBars(false) }
        panel.add(scroll).width(600f).height(130f).padTop(12f).row()
    }

    val status = label("", "pequena")
    panel.add(status).padTop(8f).row()

    // Every pending file is deleted, readable or not; only the discard button uses this.
    fun discardAll() { pending.forEach { CrashReports.discard(it) } }
    val actions = Table().apply { defaults().height(48f).pad(6f) }
    val send: TextButton = button(text("fallo.enviar")) { }
    send.onChange {
        // Send each report and discard it only upon server confirmation; a
        // failed report stays on disk.
        send.isDisabled = true
        status.setText(text("alpha.sending")); status.color = Style.GRAY
        // waiting counts reports still unanswered. For example, with three files where one is
        // unreadable, it drops to 2 in the loop and then to 1 and 0 in the two callbacks. The
        // callback that reaches zero chooses the outcome.
        var waiting = pending.size
        val failed = mutableListOf<File>()
        for (file in pending) {
            val report = CrashReports.read(file)
            // An unreadable report cannot be sent, so it is deleted at once and takes no callback.
            if (report == null) { CrashReports.discard(file); waiting--; continue }
            ranking.crash(report) { r ->
                r.onSuccess { CrashReports.discard(file) }
                    .onFailure { failed += file }
                if (--waiting == 0) {
                    if (failed.isEmpty()) {
                        status.setText(text("fallo.gracias")); status.color = Style.GOLD
                        panel.addAction(Actions.sequence(Actions.delay(1.2f), Actions.run { onDone() }))
                    } else {
                        status.setText(text("alpha.crash.send_failed")); status.color = Style.RED
                        // Re-enabling lets the user retry; only the files that failed are still on
                        // disk, but pending still lists every file.
                        send.isDisabled = false
                    }
                }
            }
        }
        // When every file was unreadable or the list was empty, no callback ever reaches zero, so
        // the panel closes here instead.
        if (waiting == 0 && failed.isEmpty()) onDone()
    }
    actions.add(send).width(200f)
    actions.add(button(text("fallo.descartar")) { discardAll(); onDone() }).width(200f)
    // Choosing later closes the panel and leaves every report on disk.
    actions.add(button(text("alpha.crash.later")) { onDone() }).width(140f)
    panel.add(actions).padTop(12f)
    return panel
}

/** Credits: game, font, tools, art, licence and thanks. */
fun AlvivikGame.creditsPanel(onBack: () -> Unit): Table {
    val skin = style.skin
    val panel = Table(skin).apply {
        background = skin.getDrawable("panel")
        pad(28f, 44f, 28f, 44f)
    }
    panel.add(label(text("alpha.credits.title"), "grande").apply { color = Style.GOLD })
        .left().row()

    val list = Table(skin).top().left().apply { defaults().left().padBottom(4f) }
    // Each section adds a coloured heading padded 10 above its lines, then one wrapped small label
    // per line at width 580.
    fun section(title: String, vararg lines: String) {
        list.add(label(title).apply { color = Style.CHAOS }).padTop(10f).row()
        for (line in lines) {
            list.add(label(line, "pequena").apply { setWrap(true) }).width(580f).row()
        }
    }
    section(
        text("alpha.credits.game", "version" to Version.visible),
        text("alpha.credits.game.1"),
    )
    section(text("alpha.credits.font"), text("alpha.credits.font.1"), text("alpha.credits.font.2"))
    section(text("alpha.credits.built_with"), text("alpha.credits.built_with.1"), text("alpha.credits.built_with.2"))
    section(text("alpha.credits.art"), text("alpha.credits.art.1"))
    section(text("alpha.credits.thanks"), text("alpha.credits.thanks.1"))

    // Pixelify Sans' own licence, shipped next to the font; shown when it can be read.
    runCatching { Gdx.files.classpath("fuentes/OFL.txt").readString("UTF-8") }.getOrNull()?.let { ofl ->
        list.add(label("SIL Open Font License 1.1 (Pixelify Sans)").apply { color = Style.CHAOS })
            .padTop(16f).row()
        // The licence text is trimmed and wrapped at the same 580 width as the section lines.
        list.add(label(ofl.trim(), "pequena").apply { setWrap(true); color = Style.GRAY })
            .width(580f).row()
    }

    // Horizontal scrolling is turned off so the 580-wide wrapped labels fit the 620-wide viewport;
    // vertical scrolling handles content taller than 400.
    val scroll = ScrollPane(list, skin).apply {
        setFadeScrollBars(false)
        setScrollingDisabled(true, false)
    }
    panel.add(scroll).width(620f).height(400f).padTop(12f).row()
    panel.add(button(text("alpha.back"), onBack)).width(220f).height(46f).padTop(16f)
    return panel
}
