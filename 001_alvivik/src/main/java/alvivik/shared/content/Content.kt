package alvivik.shared.content

/**
 * The resolved content, with elements indexed by id.
 *
 * `indexOrNull(id)` does not throw; `index(id)` throws for an unknown id.
 */
class Content(
    val packs: List<ModManifest>,
    val elements: List<ElementDef>,
    val reactions: List<ReactionDef>,
    val parts: Map<String, PartDef> = emptyMap(),
    val weapons: Map<String, WeaponDef> = emptyMap(),
    val fusions: List<FusionDef> = emptyList(),
    val enemies: Map<String, EnemyDef> = emptyMap(),
    val barrels: Map<String, BarrelDef> = emptyMap(),
    val chaos: ChaosDef = ChaosDef(),
    val flaskTypes: List<FlaskDef> = emptyList(),
    val rules: RulesDef = RulesDef(),
    val room: RoomDef = RoomDef(),
    val difficulty: DifficultyDef = DifficultyDef(),
    val levels: LevelsDef = LevelsDef(),
    val cards: List<CardDef> = emptyList(),
    val texts: Map<String, List<String>> = emptyMap(),
    val generation: GenerationDef = GenerationDef(),
) {
    /**
     * Maps each id to its position in `elements`, built once at construction. When two elements
     * share an id, `associate` keeps the last one, so lookups return the later position.
     */
    private val indexById: Map<String, Int> =
        elements.withIndex().associate { (i, element) -> element.id to i }

    /** Index of the element; fails if not found. */
    fun index(id: String): Int =
        indexById[id] ?: error("Unknown element: '$id'")

    /** Index of the element; `null` if not found. */
    fun indexOrNull(id: String): Int? = indexById[id]
}
