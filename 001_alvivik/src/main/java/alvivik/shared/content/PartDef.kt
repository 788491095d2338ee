package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A part definition loaded from data.
 * The Spanish keys are accepted as alternative JSON names.
 */
@Serializable
data class PartDef(
    val id: String,
    @JsonNames("tipo") val type: PartType,
    @JsonNames("nombre") val name: String,
    @JsonNames("descripcion") val description: String = "",
    // --- behaviour ---
    @JsonNames("cadencia") val fireRate: Float = 3f,
    @JsonNames("proyectilesPorDisparo") val projectilesPerShot: Int = 1,
    @JsonNames("dispersion") val spread: Float = 4f,
    @JsonNames("carga") val chargeTime: Float = 0f,
    @JsonNames("arco") val arc: Boolean = false,
    // --- the fired projectile ---
    @JsonNames("velocidad") val speed: Float = 18f,
    @JsonNames("dano") val damage: Float = 8f,
    @JsonNames("radio") val radius: Float = 0.12f,
    @JsonNames("vida") val health: Float = 1f,
    val color: String = "ffffffff",
    // --- explosive and spread ---
    @JsonNames("explota") val explodes: Float = 0f,
    @JsonNames("salpica") val splash: Float = 0f,
    @JsonNames("rebotes") val bounces: Int = 0,
    @JsonNames("perfora") val pierce: Int = 0,
    // --- control and targets ---
    @JsonNames("teledirigido") val homing: Float = 0f,
    // --- multipliers ---
    @JsonNames("multiplicaDano") val damageMult: Float = 1f,
    @JsonNames("multiplicaVelocidad") val speedMult: Float = 1f,
    @JsonNames("multiplicaCadencia") val fireRateMult: Float = 1f,
    // --- scale ---
    @JsonNames("escala") val scale: Float = 1f,
    // --- special behaviours ---
    @JsonNames("divide") val splitsInto: Int = 0,
    @JsonNames("vuelve") val returns: Boolean = false,
    @JsonNames("orbita") val orbits: Boolean = false,
    @JsonNames("deja") val leaves: String? = null
)
