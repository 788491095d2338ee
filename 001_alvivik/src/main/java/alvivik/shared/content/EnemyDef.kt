package alvivik.shared.content

import kotlinx.serialization.Serializable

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
    @kotlinx.serialization.json.JsonNames("nombre")
    val name: String,
    @kotlinx.serialization.json.JsonNames("vida")
    val health: Float,
    @kotlinx.serialization.json.JsonNames("velocidad")
    val speed: Float,
    @kotlinx.serialization.json.JsonNames("dano")
    val damage: Float,
    @kotlinx.serialization.json.JsonNames("radio")
    val radius: Float = 0.4f,
    val color: String,
    @kotlinx.serialization.json.JsonNames("faccion")
    val faction: String = "horda",
    @kotlinx.serialization.json.JsonNames("caos")
    val chaos: Float = 3f,
    @kotlinx.serialization.json.JsonNames("sueltaArma")
    val dropsWeapon: Float = 0f,
    @kotlinx.serialization.json.JsonNames("rastro")
    val trailElement: String? = null,
    @kotlinx.serialization.json.JsonNames("explotaAlMorir")
    val explodesOnDeath: Float = 0f,
    @kotlinx.serialization.json.JsonNames("danoExplosion")
    val explosionDamage: Float = 25f,
    @kotlinx.serialization.json.JsonNames("inmune")
    val immune: List<String> = emptyList(),
    @kotlinx.serialization.json.JsonNames("experiencia")
    val experience: Float = 2f,
    @kotlinx.serialization.json.JsonNames("distancia")
    val distance: Float = 0f,
    @kotlinx.serialization.json.JsonNames("disparo")
    val shot: EnemyShotDef? = null,
)
