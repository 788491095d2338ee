/*
 * Reads each named pack folder in the order given and merges its JSON category files. List files
 * are merged into maps keyed by id, and single-object files replace the current setting. It then
 * builds a Content and checks its cross-references before returning it. A pack's manifest may list
 * as dependencies only packs that appear earlier in the same call. validate runs once, after every
 * pack has been merged, so any reference may resolve to a definition from any active pack. A
 * missing folder, an unmet dependency or a broken reference fails through require with
 * IllegalArgumentException.
 */
package alvivik.shared.content

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Loads and validates content packs. Content is organised in packs: a folder
 * with a mod.json manifest and the JSON files ("core", plus mods).
 */
object ContentLoader {
    /**
     * Lenient parser, used when strict is false: JSON fields that no definition declares are
     * skipped.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Same as [json] but rejects unknown keys: a typo in a pack becomes an
     *  error, not a field that silently does nothing. */
    private val strictJson = Json { ignoreUnknownKeys = false }

    /** [active] goes in dependency order: the packs loaded first can define
     *  what the next ones use. */
    fun load(modsFolder: File, active: List<String> = listOf("core"), strict: Boolean = false): Content {
        // The chosen parser applies to the manifest as well as to every category file of every
        // pack.
        val parser = if (strict) strictJson else json
        val manifests = mutableListOf<ModManifest>()
        // LinkedHashMap keeps the position where an id first appeared even when a later pack
        // replaces its value. If core defines fire then water and a mod redefines fire, the list
        // order is still fire (the mod's version), water.
        val elements = LinkedHashMap<String, ElementDef>()
        val reactions = LinkedHashMap<String, ReactionDef>()
        val parts = LinkedHashMap<String, PartDef>()
        val weapons = LinkedHashMap<String, WeaponDef>()
        val fusions = LinkedHashMap<String, FusionDef>()
        val enemies = LinkedHashMap<String, EnemyDef>()
        val barrels = LinkedHashMap<String, BarrelDef>()
        // These single-object settings start from their default instance. The last pack that ships
        // the file replaces the whole object, with no per-field merge.
        var chaos = ChaosDef()
        val flaskTypes = LinkedHashMap<String, FlaskDef>()
        var rules = RulesDef()
        var room = RoomDef()
        var difficulty = DifficultyDef()
        var levels = LevelsDef()
        val cards = LinkedHashMap<String, CardDef>()
        // putAll replaces a key's whole phrase list; a later pack cannot append phrases to a key
        // defined earlier.
        val texts = LinkedHashMap<String, List<String>>()
        var generation = GenerationDef()

        for (id in active) {
            val dir = File(modsFolder, id)
            require(dir.isDirectory) { "Pack '$id' does not exist in ${dir.absolutePath}" }
            val manifest = parser.decodeFromString(
                ModManifest.serializer(), File(dir, "mod.json").readText(),
            )
            // Dependencies are checked only against manifests already loaded in this call, so
            // active ["mod", "core"] fails when mod depends on core, even though both are listed.
            val missing = manifest.dependencies.filter { dep -> manifests.none { it.id == dep } }
            require(missing.isEmpty()) { "Pack '$id' needs these to be loaded first: $missing" }
            manifests += manifest

            // A pack can bring only some files: each one missing just means
            // "adds nothing" from that category.
            fun <T> read(file: String, serializer: KSerializer<T>): T? =
                File(dir, file).takeIf { it.isFile }?.let { parser.decodeFromString(serializer, it.readText()) }

            // Within a single file, a repeated id also overwrites, so the last entry with that id
            // wins.
            read("elementos.json", ListSerializer(ElementDef.serializer()))?.forEach { elements[it.id] = it }
            read("reacciones.json", ListSerializer(ReactionDef.serializer()))?.forEach { reactions[it.id] = it }
            read("piezas.json", ListSerializer(PartDef.serializer()))?.forEach { parts[it.id] = it }
            read("armas.json", ListSerializer(WeaponDef.serializer()))?.forEach { weapons[it.id] = it }
            read("fusiones.json", ListSerializer(FusionDef.serializer()))?.forEach { fusions[it.id] = it }
            read("enemigos.json", ListSerializer(EnemyDef.serializer()))?.forEach { enemies[it.id] = it }
            read("barriles.json", ListSerializer(BarrelDef.serializer()))?.forEach { barrels[it.id] = it }
            read("caos.json", ChaosDef.serializer())?.let { chaos = it }
            read("lanzamientos.json", ListSerializer(FlaskDef.serializer()))?.forEach { flaskTypes[it.id] = it }
            read("reglas.json", RulesDef.serializer())?.let { rules = it }
            read("sala.json", RoomDef.serializer())?.let { room = it }
            read("dificultad.json", DifficultyDef.serializer())?.let { difficulty = it }
            read("niveles.json", LevelsDef.serializer())?.let { levels = it }
            read("cartas.json", ListSerializer(CardDef.serializer()))?.forEach { cards[it.id] = it }
            read("textos.json", MapSerializer(String.serializer(), ListSerializer(String.serializer())))?.let { texts.putAll(it) }
            read("generacion.json", GenerationDef.serializer())?.let { generation = it }
        }

        // parts, weapons, enemies and barrels stay as maps for lookup by id, while the other
        // categories are flattened to lists in merge order.
        val content = Content(
            manifests,
            elements.values.toList(),
            reactions.values.toList(),
            parts,
            weapons,
            fusions.values.toList(),
            enemies,
            barrels,
            chaos,
            flaskTypes.values.toList(),
            rules,
            room,
            difficulty,
            levels,
            cards.values.toList(),
            texts,
            generation,
        )
        // Checks run on the fully merged content. A failure throws, so the caller never receives
        // partially checked content.
        validate(content)
        return content
    }

    private fun validate(c: Content) {
        for (r in c.reactions) {
            // Every element id a reaction mentions, in any role, must resolve through indexOrNull.
            val ids = r.requires + r.neighbourRequires + r.forbids + r.neighbourForbids +
                r.removes + r.adds + r.neighbourRemoves + r.neighbourAdds
            for (id in ids) require(c.indexOrNull(id) != null) {
                "Reaction '${r.id}' uses unknown element '$id'"
            }
            // A NEIGHBOUR reaction with an empty neighbourRequires list is rejected.
            if (r.type == ReactionType.NEIGHBOUR) require(r.neighbourRequires.isNotEmpty()) {
                "Reaction '${r.id}' is of type vecino but has no vecinoRequiere"
            }
        }
        for (a in c.weapons.values) {
            // A part reference must both exist and have the role of its slot. For example, a
            // PROJECTILE id placed in the trigger slot fails the type check, not the existence
            // check.
            fun checkPart(id: String, type: PartType) {
                val p = c.parts[id] ?: throw IllegalArgumentException("Weapon '${a.id}' uses unknown part '$id'")
                require(p.type == type) { "In weapon '${a.id}', '$id' is ${p.type} but $type was expected" }
            }
            checkPart(a.trigger, PartType.TRIGGER)
            checkPart(a.projectile, PartType.PROJECTILE)
            for (modifier in a.modifiers) checkPart(modifier, PartType.MODIFIER)
            // The optional single element and the elements list are checked together;
            // listOfNotNull drops a null single element.
            for (element in listOfNotNull(a.element) + a.elements) checkPart(element, PartType.ELEMENT)
        }
        for (p in c.parts.values) {
            val leaves = p.leaves
            if (leaves != null) require(c.indexOrNull(leaves) != null) {
                "Part '${p.id}' leaves unknown element '$leaves'"
            }
        }
        // A null id passes, because these fields are optional.
        fun checkElement(who: String, id: String?) {
            require(id == null || c.indexOrNull(id) != null) {
                "$who uses unknown element '$id'"
            }
        }
        for (b in c.barrels.values) {
            checkElement("Interactable '${b.id}'", b.spills)
            checkElement("Interactable '${b.id}'", b.trailElement)
            checkElement("Interactable '${b.id}'", b.emits)
            checkElement("Interactable '${b.id}'", b.over)
        }
        for (e in c.enemies.values) {
            checkElement("Enemy '${e.id}'", e.trailElement)
            for (immune in e.immune) checkElement("Enemy '${e.id}'", immune)
            e.shot?.elements?.forEach { checkElement("The shot of enemy '${e.id}'", it) }
        }
        for (stain in c.room.stains) checkElement("sala.json", stain.element)
        // Only the first phase is pinned to 0f here; the order of later phases is not checked.
        require(c.difficulty.phases.isNotEmpty() && c.difficulty.phases.first().from == 0f) {
            "dificultad.json: the first phase must start at 0"
        }
        for (phase in c.difficulty.phases) for (id in phase.enemies.keys) {
            require(c.enemies[id] != null) { "dificultad.json: the phase at ${phase.from} s uses unknown enemy '$id'" }
        }
        val tiers = c.chaos.tiers
        require(tiers.isNotEmpty() && tiers.first().from == 0f) { "caos.json: the first tier must start at 0" }
        // The comparison is strict, so tiers starting at 0, 30, 30 fail because the last two
        // starts are equal.
        require(tiers.zipWithNext().all { (a, b) -> b.from > a.from }) { "caos.json: tiers must be sorted by 'desde'" }
        for (flask in c.flaskTypes) {
            require(c.indexOrNull(flask.element) != null) { "Throwable '${flask.id}' uses unknown element '${flask.element}'" }
        }
        // Every text key needs at least one phrase, and none of its phrases may be blank.
        for ((key, phrases) in c.texts) {
            require(phrases.isNotEmpty() && phrases.all { it.isNotBlank() }) {
                "textos.json: key '$key' needs at least one non-empty phrase"
            }
        }
        for (card in c.cards) {
            // A card's rarity must be present in levels.rarityWeight.
            require(card.rarity in c.levels.rarityWeight) {
                "Card '${card.id}' has unknown rarity '${card.rarity}'"
            }
        }
        // Affix stats are checked against this fixed set, so a new stat name must also be added
        // here before any affix can use it.
        val stats = setOf("dano", "cadencia", "velocidad", "tamano", "alcance", "precision", "proyectiles")
        for (a in c.generation.affixes) require(a.stat in stats) {
            "Affix '${a.id}' uses unknown stat '${a.stat}'"
        }
        // Every part id in each forbidden combination must exist; the size of the combination is
        // not checked.
        for (combo in c.generation.forbidden) for (id in combo) {
            require(c.parts[id] != null) { "generacion.json forbids unknown part '$id'" }
        }
        for (r in c.generation.rarities) {
            // Each range must have exactly two entries. Whether min is at most max is not checked.
            require(r.modifiers.size == 2 && r.elements.size == 2 && r.affixes.size == 2) {
                "Rarity '${r.id}' needs [min, max] for modifiers, elements and affixes"
            }
        }
        // Fusion parts are checked only for existence, not for their PartType.
        for (f in c.fusions) for (id in f.parts) {
            require(c.parts[id] != null) { "Fusion '${f.id}' uses unknown part '$id'" }
        }
    }
}
