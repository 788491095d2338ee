package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * El BARRIL: un recipiente móvil que puede contener cualquier elemento que el Physarum ya conoce.
 * No introduce sustancias nuevas: añade almacenamiento y movimiento a la química existente.
 * Reacciona al calor/daño (explota) y lleva su carga encima (derrama, emite).
 */
@Serializable
data class BarrelDef(
    val id: String,
    @JsonNames("nombre") val name: String,
    @JsonNames("vida") val health: Float = 25f,        // al llegar a 0 se rompe y derrama
    @JsonNames("derrama") val spills: String? = null, // elemento que sale al romperse
    @JsonNames("radioDerrame") val spillRadius: Float = 1.6f,
    val color: String,
    @JsonNames("caos") val chaos: Float = 2f,         // inestabilidad por dentro (exploda más fácil)
    @JsonNames("radio") val radius: Float = 0.42f,    // semiancho en celdas
    @JsonNames("explota") val explodes: Float = 0f,   // umbral de temperatura para detonar; 0 = no explota
    @JsonNames("danoExplosion") val explosionDamage: Float = 30f,
    /** El barril es un PROYECTIL: deja una estela del elemento de su carga mientras vuela. */
    @JsonNames("cohete") val rocket: Boolean = false,
    @JsonNames("rastro") val trailElement: String? = null,
    /** Fuente autónoma: emite este elemento en su celda cada poco, mientras el barril exista. */
    @JsonNames("emite") val emits: String? = null,
    /** Transporte de superficie: lleva este elemento encima; se va sembrando en cada celda que cruza
     *  (aceite derramado que yace, cuerda que moja por donde pasa). Mover el barril siembra el rastro. */
    @JsonNames("sobre") val over: String? = null,
    @JsonNames("radioEmision") val emissionRadius: Float = 3f,
    @JsonNames("cada") val every: Float = 1.5f,
    /** Variante con pinchos: daña a enemigos al empujarlo. 0 = sin pinchos. */
    @JsonNames("pinchos") val spikes: Float = 0f,
    /** El barril es sólido/indestructible — no se rompe ni explota ni derrama por calor,
     *  daño ni golpes de enemigos. Sigue siendo solo transporte de superficie (sobre) y aplastador
     *  (empujable). El jugador debe rodearlo, no atravesarlo. */
    val indestructible: Boolean = false,
    @JsonNames("empujable") val pushable: Boolean = true,
    /** Peso relativo del barril; 1 = normal. */
    @JsonNames("peso") val weight: Float = 1f,
)
