package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Enemigo.
 *  - Cada campo acepta también su nombre en español como alias (`nombre`, `vida`, `velocidad`,
 *    `dano`, `radio`, `faccion`, `caos`, `sueltaArma`, `rastro`, `explotaAlMorir`,
 *    `danoExplosion`, `inmune`, `experiencia`, `distancia`, `disparo`).
 *  - `faccion` vale *horda* si no se indica.
 *  - `disparo` es opcional; sin él el enemigo no dispara.
 */
@Serializable
data class EnemyDef(
    val id: String,
    @JsonNames("nombre")
    val name: String,
    @JsonNames("vida")
    val health: Float,
    @JsonNames("velocidad")
    val speed: Float,
    @JsonNames("dano")
    val damage: Float,
    @JsonNames("radio")
    val radius: Float = 0.4f,
    val color: String,
    @JsonNames("faccion")
    val faction: String = "horda",
    @JsonNames("caos")
    val chaos: Float = 3f,
    @JsonNames("sueltaArma")
    val dropsWeapon: Float = 0f,
    @JsonNames("rastro")
    val trailElement: String? = null,
    @JsonNames("explotaAlMorir")
    val explodesOnDeath: Float = 0f,
    @JsonNames("danoExplosion")
    val explosionDamage: Float = 25f,
    @JsonNames("inmune")
    val immune: List<String> = emptyList(),
    @JsonNames("experiencia")
    val experience: Float = 2f,
    @JsonNames("distancia")
    val distance: Float = 0f,
    @JsonNames("disparo")
    val shot: EnemyShotDef? = null,
)
