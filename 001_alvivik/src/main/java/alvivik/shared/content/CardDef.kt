package alvivik.shared.content

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Una carta de progresión del Personaje. Al leer JSON se aceptan también los
 * nombres de campo en español indicados en cada [JsonNames].
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CardDef(
    val id: String,
    @JsonNames("nombre") val name: String,
    @JsonNames("descripcion") val description: String,
    @JsonNames("rareza") val rarity: String = "comun",
    @JsonNames("icono") val icon: String = "",
    // Veces que se puede tomar la carta.
    @JsonNames("maximo") val maximum: Int = 1,
    @JsonNames("comodin") val wildcard: Boolean = false,
    // --- Rama "cura" ---
    @JsonNames("curar") val heal: Float = 0f,
    @JsonNames("curarTodo") val healAll: Boolean = false,
    @JsonNames("recargarTodo") val refillAll: Boolean = false,
    @JsonNames("barajar") val reshuffle: Boolean = false,
    @JsonNames("desterrar") val banish: Boolean = false,
    @JsonNames("elegirDos") val chooseTwo: Boolean = false,
    // --- Palancas del Personaje ---
    @JsonNames("vidaMax") val maxHealth: Float = 0f,
    @JsonNames("velocidad") val speed: Float = 0f,
    @JsonNames("dano") val damage: Float = 0f,
    @JsonNames("cadencia") val fireRate: Float = 0f,
    @JsonNames("iman") val magnet: Float = 0f,
    @JsonNames("frasco") val flask: String = "",
    @JsonNames("cargasExtra") val extraCharges: Int = 0,
    @JsonNames("recarga") val recharge: Float = 0f,
    // --- Rama volteretas (dodge) ---
    @JsonNames("voltereta") val dodgeCooldownCut: Float = 0f,
    @JsonNames("volteretasExtra") val extraDodges: Int = 0,
    @JsonNames("volteretaAlMatar") val dodgeOnKill: Boolean = false,
    @JsonNames("esquivaPerfecta") val perfectDodge: Float = 0f,
    @JsonNames("empujeRodar") val dodgePush: Float = 0f,
    // --- Rama combo ---
    @JsonNames("ventanaCombo") val comboWindow: Float = 0f,
    @JsonNames("roboVida") val lifeSteal: Float = 0f,
    // --- Rama escudo ---
    @JsonNames("escudo") val shield: Int = 0,
    @JsonNames("escudoCada") val shieldEvery: Float = 12f,
    // --- Rama patada y efectos sobre enemigos ---
    @JsonNames("alcancePatada") val kickReach: Float = 0f,
    @JsonNames("electrocutar") val electrocute: Float = 0f,
    @JsonNames("saltosRayo") val boltJumps: Int = 0,
    @JsonNames("ralentizar") val slow: Float = 0f,
    @JsonNames("congelar") val freeze: Float = 0f,
    @JsonNames("quemar") val burn: Float = 0f,
    @JsonNames("empuje") val knockback: Float = 0f,
    @JsonNames("explotarAlMatar") val explodeOnKill: Float = 0f,
    @JsonNames("rodarAceite") val dodgeOil: Boolean = false,
    @JsonNames("ondaAlPerder") val waveOnLoss: Float = 0f,
)
