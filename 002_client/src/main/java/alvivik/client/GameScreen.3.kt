package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import ktx.app.KtxScreen
import alvivik.server.Command
import alvivik.server.GameServer
import alvivik.server.Player
import alvivik.shared.combat.Affix
import alvivik.shared.combat.Weapon

class GameScreen(private val game: AlvivikGame) : KtxScreen {

    private lateinit var server: GameServer
    private val cardIcons = Table()

    /** Row of owned card icons: picture or initials on a darkened rarity background, count in gold. */
    private fun fillIcons(j: Player) {
        cardIcons.clearChildren()
        val byId = game.content.cards.associateBy { it.id }
        j.cards.entries.forEachIndexed { i, (id, times) ->
            val c = byId[id] ?: return@forEachIndexed
            val icon = Table(skin).apply {
                // Scales RGB to 45 % and keeps alpha at 1, so the rarity stays recognisable behind
                // white text.
                background = skin.newDrawable(
                    "blanco", Style.rarityColor(c.rarity).cpy().mul(0.45f, 0.45f, 0.45f, 1f)
                )
            }
            val drawing = iconImage(c.icon)
            if (drawing != null) icon.add(drawing).size(20f) else {
                // Takes the first letters of the first two words longer than two characters: "Rain
                // of Fire" gives "RF". If no word qualifies, the first two characters of the name
                // are used instead.
                val initial = c.name.split(' ').filter { it.length > 2 }.take(2)
                    .joinToString("") { it.first().toString() }.uppercase()
                icon.add(Label(initial.ifEmpty { c.name.take(2) }, skin, "pequena").apply { color = Color.WHITE })
            }
            if (times > 1) icon.add(Label(times.toString(), skin, "pequena").apply { color = Style.GOLD }).padLeft(2f)
            cardIcons.add(icon).height(26f).minWidth(26f).padRight(4f)
            // i counts every map entry, including those skipped for an unknown id. A new row
            // starts after indices 8, 17, 26 and so on, so a row can show fewer than nine icons.
            if (i % 9 == 8) cardIcons.row()
        }
    }

    /**
     * Percent stats are truncated, not rounded: an amount of 0.155 shows 15. Projectiles are a
     * plain count.
     */
    private fun affixText(a: Affix): String = when (a.def.stat) {
        "dano" -> game.text("hud.affix.damage", "n" to (a.amount * 100).toInt())
        "proyectiles" -> game.text("hud.affix.projectiles", "n" to a.amount.toInt())
        "tamano" -> game.text("hud.affix.size", "n" to (a.amount * 100).toInt())
        "precision" -> game.text("hud.affix.precision", "n" to (a.amount * 100).toInt())
        else -> "+${(a.amount * 100).toInt()} % ${a.def.stat}"
    }

    /** Icon image for card icon [id], or null when there is no such frame. */
    private fun iconImage(id: String): Image? {
        val region = assets.frame("icono_$id") ?: return null
        return Image(region)
    }

    // --- level-up cards / Chests -------------------------------------------

    /** Card choice panel: a title and one button per offered card, coloured by rarity. */
    private fun cardsPanel(j: Player) = Table(skin).apply {
        // Flask choice: no flask yet and every offered card carries one.
        val choosingFlask = j.flasks.isEmpty() && j.offeredCards.isNotEmpty() &&
            j.offeredCards.all { it.flask.isNotEmpty() }
        val title = when {
            j.banishing -> game.text("nivel.desterrar")
            choosingFlask -> game.text("nivel.frasco")
            else -> game.text("nivel.titulo", "n" to j.level)
        }
        add(label(game, title, "grande").apply {
            color = if (j.banishing) Style.RED else Style.GOLD
        }).colspan(j.offeredCards.size).padBottom(24f).row()
        j.offeredCards.forEachIndexed { i, c ->
            val color = Style.rarityColor(c.rarity)
            add(Button(skin.get(TextButton.TextButtonStyle::class.java)).apply {
                pad(16f, 18f, 14f, 18f).top()
                add(Label("${i + 1}", skin, "pequena").apply { setColor(Style.GRAY) }).left().expandX()
                add(Label(game.text(Style.rarityName(c.rarity)) +
                    if (c.wildcard) " · ${game.text("hud.card.wildcard")}" else "",
                    skin, "pequena").apply { setColor(color) }).right().row()
                add(iconImage(c.icon) ?: Actor()).colspan(2).size(64f).padTop(8f).row()
                // Name wraps, centred, in a fixed-height cell.
                add(Label(c.name, skin, "grande").apply {
                    setColor(color)
                    setWrap(true)
                    setAlignment(Align.center)
                }).colspan(2).width(240f).height(84f).padTop(8f).row()
                // Descriptions that wrap taller than 150 px in the default font use the small font.
                val typeface = skin.get(Label.LabelStyle::class.java).font
                // Measured at the same 240 px wrap width as the label below, so the font choice
                // matches the real layout.
                val longitud = GlyphLayout(typeface, c.description, Color.WHITE, 240f, Align.center, true).height > 150f
                add(Label(c.description, skin, if (longitud) "pequena" else "default").apply {
                    setColor(Color.WHITE)
                    setWrap(true)
                    setAlignment(Align.top)
                }).colspan(2).width(240f).expandY().fillY().padTop(10f).row()
                val have = j.cards[c.id] ?: 0
                // The single-use note takes precedence over the owned count. Cards with a maximum
                // of 1 show an empty line.
                add(Label(when {
                    c.wildcard -> game.text("hud.card.singleUse")
                    c.maximum > 1 -> game.text("hud.card.owned", "n" to have, "max" to c.maximum)
                    else -> ""
                }, skin, "pequena").apply { setColor(Style.GRAY) }).colspan(2).padTop(8f)
                onChange { chooseCard(i) }
            }).width(290f).height(410f).pad(10f)
        }
    }

    private fun chooseCard(i: Int) {
        assets.playSound("boton", 1f, cooldown = 0L)
        // i is the position in offeredCards, the same order the buttons were built in.
        server.send(Command.ChooseCard(1, i))
    }

    // --- HUD -----------------------------------------------------------------

    /** Weapon card: name in the rarity color + rarity tag, sprite + geometry/affixes in lines. */
    private fun fillWeaponCard(t: Table, weapon: Weapon?, activeSlot: Boolean, n: Int) {
        t.clearChildren()
        t.background = game.style.rarityFrame(weapon?.rarity ?: "", activeSlot)
        t.pad(6f, 12f, 6f, 12f).top().left()
        t.color.a = if (activeSlot) 1f else 0.8f

        val k = game.settings.controls
        val cambiar = "${keyLabel(game, k.keyCode(InputAction.PREVIOUS_WEAPON))} / " +
            keyLabel(game, k.keyCode(InputAction.NEXT_WEAPON))
        t.add(Label(
            if (activeSlot) game.text("hud.weapon.inHand", "n" to (n + 1))
            else game.text("hud.weapon.slot", "n" to (n + 1), "keys" to cambiar),
            skin, "pequena")).left().expandX()
        if (weapon == null) {
            t.row()
            t.add(Label(game.text("hud.weapon.empty"), skin).apply { color = Style.DARK_GRAY })
                .colspan(2).expand().center()
            return
        }
        // An empty rarity is shown in white with the unique tag instead of a rarity name.
        val tone = if (weapon.rarity.isEmpty()) Color.WHITE else Style.rarityColor(weapon.rarity)
        t.add(Label(
            if (weapon.rarity.isEmpty()) game.text("hud.weapon.unique") else game.text(Style.rarityName(weapon.rarity)),
            skin, "pequena"
        ).apply { color = tone }).right().row()

        val row = Table()
        val sprite = assets.frame("arma")
        if (sprite != null) {
            row.add(Image(sprite).apply { color = color(weapon.projectile.color).cpy().lerp(Color.WHITE, 0.55f) })
                .size(34f).padRight(8f)
        }
        // 42 px is the 34 px sprite plus its 8 px right padding, so the row keeps a total width of
        // 276 px.
        val nameWidth = 276f - if (sprite != null) 42f else 0f
        row.add(Label(truncate(weapon.name, "default", nameWidth, 2), skin).apply {
            setColor(tone)
            setWrap(true)
        }).width(nameWidth).height(46f).left()
        t.add(row).colspan(2).left().padTop(2f).row()

        // Geometry and effects of the weapon in small print (one line with ellipsis).
        val geometry = listOf(weapon.trigger.name, weapon.projectile.name) +
            weapon.elements.map { it.name } + weapon.modifiers.map { it.name }
        t.add(Label(geometry.joinToString(" · "), skin, "pequena").apply {
            setEllipsis(true)
            color = color(weapon.projectile.color).cpy().lerp(Color.WHITE, 0.4f)
        }).colspan(2).width(276f).left().row()
        t.add(Label(weapon.affixes.joinToString("  ") { affixText(it) }, skin, "pequena").apply {
            setEllipsis(true)
            color = Style.GOLD
        }).colspan(2).width(276f).left()
    }

    /** Truncates [text] with "…" so that it takes up to [lines] at [width] px in the style [style]. */
    private fun truncate(text: String, style: String, width: Float, lines: Int): String {
        val typeface = skin.get(style, Label.LabelStyle::class.java).font
        val measure = GlyphLayout()
        fun fits(t: String): Boolean {
            measure.setText(typeface, t, Color.WHITE, width, Align.left, true)
            // The budget is 1.3 cap heights per allowed line. With a cap height of 10 px and lines
            // = 2, text fits if its wrapped height is at most 26 px.
            return measure.height <= typeface.capHeight * lines * 1.3f
        }
        if (fits(text)) return text
        var t = text
        // Drops one character at a time and measures the trimmed text plus "…" on each pass. The
        // length > 1 guard stops the loop, so a single character with "…" is returned even if it
        // still does not fit.
        while (t.length > 1 && !fits(t.trimEnd() + "…")) t = t.dropLast(1)
        return t.trimEnd() + "…"
    }

}
