/*
 * Builds the options screen: a titled panel with a row of tab buttons, a scrollable content area
 * and a back button. Clicking a tab puts a newly built table for that section into the content
 * container and leaves only that tab checked, so each section reads the current settings when it
 * opens. Each section lays out label and control pairs in a two-column grid, using shared
 * checkbox, slider and selector factories. Their callbacks write straight into game.settings and,
 * for some options, apply the change at once. The controls section captures a key for each action
 * by using keyboard focus and a marker text on the button.
 */
package alvivik.client

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Slider
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.utils.Align

const val STATS_TEXT = "options.stats.details"

/**
 * tab picks the section shown first: 0 to 3 open video, audio, game and accessibility, and any
 * other value opens controls. onBack runs only from the back button.
 */
fun AlvivikGame.optionsPanel(tab: Int = 0, onBack: () -> Unit): Table {
    val game = this
    val skin = game.style.skin
    return Table(skin).apply {
        background = skin.getDrawable("panel")
        pad(24f, 36f, 24f, 36f)

        add(game.label(game.text("menu.opciones"), "grande")).left().padBottom(12f).row()

        val content = Container<Table>().top().left()
        val tabs = Table()
        val names = listOf(
            "options.tab.video", "options.tab.audio", "options.tab.game",
            "options.tab.accessibility", "options.tab.controls",
        ).map { game.text(it) }
        names.forEachIndexed { i, n ->
            val button = TextButton(n, skin, "pestana")
            // With programmatic change events off, optionsPanelDisplay can set isChecked on the
            // tabs without firing this onChange again, which would rebuild the section and replay
            // the click sound.
            button.setProgrammaticChangeEvents(false)
            button.onChange {
                game.assets.playSound("boton", 0.8f, gapMs = 0)
                optionsPanelDisplay(content, game, tabs, i)
            }
            tabs.add(button).height(40f).padRight(6f)
        }
        add(tabs).left().row()
        add(ScrollPane(content, skin).apply {
            // Horizontal scrolling is disabled so only vertical scrolling is possible; wide rows
            // must fit the 700 width.
            setScrollingDisabled(true, false)
            setFadeScrollBars(false)
        }).width(700f).height(380f).padTop(14f).row()
        add(game.button(game.text("options.back"), onBack)).width(220f).height(46f).padTop(14f)

        // The first section is shown only after every tab button has been added, because
        // optionsPanelDisplay casts each child of tabs to TextButton.
        optionsPanelDisplay(content, game, tabs, tab)
    }
}

private fun videoOptions(game: AlvivikGame): Table = grid().apply {
    // modes and modeNames are parallel lists, so the selector pairs them by index and their order
    // must match.
    val modes = listOf(Settings.MODE_WINDOWED, Settings.MODE_FULLSCREEN, Settings.MODE_BORDERLESS)
    val modeNames = listOf(
        "options.video.mode.windowed",
        "options.video.mode.fullscreen",
        "options.video.mode.borderless",
    ).map { game.text(it) }
    row(
        game, this, game.text("options.video.mode"),
        selector(game, modes, modeNames, game.settings.screenMode) {
            game.settings.screenMode = it
            game.settings.applyVideo(game.placeWindow)
        },
    )
    row(
        game, this, game.text("options.video.resolution"),
        selector(game, Settings.RESOLUTIONS, Settings.RESOLUTIONS, game.settings.resolution) {
            game.settings.resolution = it
            game.settings.applyVideo(game.placeWindow)
        },
    )
    row(
        game, this, game.text("options.video.vsync"),
        checkbox(game, game.settings.vsync) {
            game.settings.vsync = it
            game.settings.applyVideo(game.placeWindow)
        },
    )
    row(
        game, this, game.text("options.video.low_performance"),
        checkbox(game, game.settings.lowPerformance) { game.settings.lowPerformance = it },
    )

    // A limit of 0 is shown with the unlimited text, but 0 itself is the value stored and passed
    // to setForegroundFPS.
    val fpsLimits = Settings.FPS_LIMITS
    val fpsNames = fpsLimits.map {
        if (it == 0) game.text("options.video.fps_unlimited") else it.toString()
    }
    row(
        game, this, game.text("options.video.fps_limit"),
        selector(game, fpsLimits, fpsNames, game.settings.fpsLimit) {
            game.settings.fpsLimit = it
            Gdx.graphics.setForegroundFPS(it)
        },
    )

    val scales = listOf(0.75f, 0.90f, 1.00f, 1.15f, 1.30f, 1.50f)
    val scaleNames = scales.map { "${(it * 100).toInt()} %" }
    row(
        game, this, game.text("options.video.ui_scale"),
        selector(game, scales, scaleNames, scales.minBy { kotlin.math.abs(it - game.settings.uiScale) }) {
            game.settings.uiScale = it
            // The game's resize runs with the unchanged window size right after the new scale is
            // stored.
            game.resize(Gdx.graphics.width, Gdx.graphics.height)
        },
    )
}

private fun audioOptions(game: AlvivikGame): Table = grid().apply {
    row(
        game, this, game.text("options.audio.master"),
        slider(game, game.settings.masterVolume) {
            game.settings.masterVolume = it
            game.applyAudio()
        },
    )
    row(
        game, this, game.text("options.audio.music"),
        slider(game, game.settings.musicVolume) {
            game.settings.musicVolume = it
            game.applyAudio()
        },
    )
    row(
        game, this, game.text("options.audio.effects"),
        slider(game, game.settings.volume) {
            game.settings.volume = it
            game.applyAudio()
            // A sample sound plays after each change to the effects volume; because the slider
            // fires on every 0.05 step while dragging, this callback can run many times in a row.
            game.assets.playSound("impacto", 1f, gapMs = 120)
        },
    )
    row(
        game, this, game.text("options.audio.ambient"),
        slider(game, game.settings.ambientVolume) {
            game.settings.ambientVolume = it
            game.applyAudio()
        },
    )
}

private fun gameOptions(game: AlvivikGame): Table = grid().apply {
    val name = TextField(game.settings.playerName, game.style.skin).apply {
        // Names are capped at 16 characters, and the placeholder text shows while the field is
        // empty.
        setMaxLength(16)
        messageText = game.text("options.game.name_placeholder")
    }
    // Every keystroke is written to settings at once, with no confirm step.
    name.onChange { game.settings.playerName = name.text }
    row(game, this, game.text("options.game.name"), name)
    row(
        game, this, game.text("options.game.minimap"),
        checkbox(game, game.settings.minimap) { game.settings.minimap = it },
    )
    row(
        game, this, game.text("options.game.enemy_arrows"),
        checkbox(game, game.settings.enemyArrows) { game.settings.enemyArrows = it },
    )
    row(
        game, this, game.text("options.game.floating_numbers"),
        checkbox(game, game.settings.floatingNumbers) { game.settings.floatingNumbers = it },
    )
    row(
        game, this, game.text("options.game.pause_on_focus_loss"),
        checkbox(game, game.settings.pauseOnFocusLoss) { game.settings.pauseOnFocusLoss = it },
    )
    row(
        game, this, game.text("options.game.hints"),
        checkbox(game, game.settings.hints) { game.settings.hints = it },
    )
    row(
        game, this, game.text("options.game.stats"),
        checkbox(game, game.settings.stats == true) { game.settings.stats = it },
    )
    row(
        game, this, game.text("options.game.check_updates"),
        checkbox(game, game.settings.checkUpdates) { game.settings.checkUpdates = it },
    )
    // The explanatory text spans both columns and wraps within 640 so it fits the 700-wide scroll
    // area.
    add(game.label(game.text(STATS_TEXT), "pequena").apply {
        wrap = true
        color = Style.GRAY
    }).colspan(2).width(640f).left().row()
    // The button starts with an empty action so the real handler can refer to resetHints once it
    // exists.
    val resetHints = game.button(game.text("options.game.reset_hints")) {}
    // Only the button text changes after a reset; the seen-hints count in this row's label was
    // computed when the tab was built, so it keeps the old number until the tab is opened again.
    resetHints.onChange {
        game.settings.forgetHints()
        resetHints.setText(game.text("options.game.reset_hints.done"))
    }
    row(
        game, this,
        game.text("options.game.seen_hints", "n" to game.settings.seenHints.size),
        resetHints, 240f,
    )
}

private fun accessibilityOptions(game: AlvivikGame): Table = grid().apply {
    row(
        game, this, game.text("options.accessibility.flashes"),
        slider(game, game.settings.flashes) { game.settings.flashes = it },
    )
    row(
        game, this, game.text("options.accessibility.reduce_particles"),
        checkbox(game, game.settings.reduceParticles) { game.settings.reduceParticles = it },
    )
    val paletteNames = Settings.PALETTES.map { game.text("options.accessibility.palette.$it") }
    row(
        game, this, game.text("options.accessibility.color_blindness"),
        selector(game, Settings.PALETTES, paletteNames, game.settings.colorBlindPalette) {
            game.settings.colorBlindPalette = it
        },
    )
}

private fun controlOptions(game: AlvivikGame): Table = grid().apply {
    val skin = game.style.skin
    // Keeping every key button in one map lets refreshControlOptions rewrite all of their labels
    // after any assignment or restore.
    val buttons = HashMap<InputAction, TextButton>()
    val pressKey = game.text("options.controls.press_key")
    for (a in InputAction.entries) {
        val b = TextButton("", skin)
        buttons[a] = b
        b.onChange {
            // Setting the label to pressKey marks this button as capturing; the keyDown listener
            // below checks for exactly that text.
            b.setText(pressKey)
            b.stage?.setKeyboardFocus(b)  // sin esto el siguiente keyDown no llega al botón
        }
        b.addListener(object : InputListener() {
            override fun keyDown(event: InputEvent, keyCode: Int): Boolean {
                // Only a button that is capturing consumes the key; otherwise it returns false so
                // the event is not handled here.
                if (b.text.toString() != pressKey) return false
                // Escape cancels the capture without assigning anything, but the capture still
                // ends and the labels are refreshed.
                if (keyCode != Keys.ESCAPE) game.settings.controls.assign(a, keyCode)
                // The backend hands key events on before it counts the next frame: render sees this
                // press on frameId + 1, so that is the frame recorded as the one that ended the capture.
                game.captureEndedAt = Gdx.graphics.frameId + 1
                // Dropping focus and refreshing the labels replaces pressKey with a key name,
                // which ends capture mode for this button.
                b.stage?.setKeyboardFocus(null)
                refreshControlOptions(buttons, game)
                return true
            }
        })
        row(game, this, game.text(a.displayName), b, 240f)
    }
    // Buttons are created with empty text, so their labels are filled in only once all actions are
    // in the map.
    refreshControlOptions(buttons, game)
    add(game.label(game.text("options.controls.mouse"), "pequena"))
        .colspan(2).left().padTop(10f).row()
    // Restoring the default controls changes settings only, so the labels are refreshed right
    // after.
    add(game.button(game.text("options.controls.restore")) {
        game.settings.controls.restore()
        refreshControlOptions(buttons, game)
    }).colspan(2).left().width(260f).height(40f).padTop(8f)
}

private fun grid() = Table().apply {
    top().left()
    defaults().pad(6f)
}

/**
 * The name column is fixed at 330 wide; controls default to 320, and key buttons and the
 * reset-hints button pass 240.
 */
private fun row(game: AlvivikGame, table: Table, name: String, control: Actor, width: Float = 320f) {
    table.add(game.label(name)).left().width(330f)
    table.add(control).width(width).left().row()
}

/**
 * onToggle receives the box's new state after each change.
 */
private fun checkbox(game: AlvivikGame, checked: Boolean, onToggle: (Boolean) -> Unit) =
    CheckBox("", game.style.skin).apply {
        isChecked = checked
        onChange { onToggle(isChecked) }
    }

private fun slider(game: AlvivikGame, amount: Float, onToggle: (Float) -> Unit) = Table().apply {
    // The range is 0 to 1 in steps of 0.05; the label truncates to a whole percent, so 0.35 shows
    // "35 %".
    val bar = Slider(0f, 1f, 0.05f, false, game.style.skin).apply { value = amount }
    val valueLabel = Label("${(amount * 100).toInt()} %", game.style.skin, "pequena")
    bar.onChange {
        valueLabel.setText("${(bar.value * 100).toInt()} %")
        onToggle(bar.value)
    }
    add(bar).width(240f)
    add(valueLabel).width(60f).right().padLeft(10f)
}

private fun <T> selector(
    game: AlvivikGame,
    values: List<T>,
    labels: List<String>,
    current: T,
    onToggle: (T) -> Unit,
) = Table().apply {
    // If current is not in values, indexOf gives -1, which is raised to 0: the first label is
    // shown, but onToggle is not called until the user steps.
    var i = values.indexOf(current).coerceAtLeast(0)
    val valueText = Label(labels[i], game.style.skin).apply { setAlignment(Align.center) }
    fun move(step: Int) {
        // floorMod wraps both ways: with three values, stepping -1 from index 0 gives 2, and
        // stepping +1 from index 2 gives 0.
        i = Math.floorMod(i + step, values.size)
        valueText.setText(labels[i])
        onToggle(values[i])
    }
    add(game.button("<") { move(-1) }).width(40f).height(36f)
    add(valueText).width(220f)
    add(game.button(">") { move(1) }).width(40f).height(36f)
}

private fun optionsPanelDisplay(content: Container<Table>, game: AlvivikGame, tabs: Table, i: Int) {
    content.actor = when (i) {
        0 -> videoOptions(game)
        1 -> audioOptions(game)
        2 -> gameOptions(game)
        3 -> accessibilityOptions(game)
        else -> controlOptions(game)
    }
    // Every child of tabs must be a TextButton; only the one at index i stays checked, and for an
    // index past the last tab none is checked.
    tabs.children.forEachIndexed { n, a -> (a as TextButton).isChecked = (n == i) }
}

private fun refreshControlOptions(buttons: HashMap<InputAction, TextButton>, game: AlvivikGame) {
    // Each button shows keyLabel's text for the key code currently assigned to its action.
    for ((a, b) in buttons) b.setText(keyLabel(game, game.settings.controls.keyCode(a)))
}
