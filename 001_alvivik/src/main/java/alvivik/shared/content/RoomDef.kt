package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Descriptor de un tipo de sala del dungeon.
 */
@Serializable
data class RoomDef(
  @JsonNames("ancho")
  val width: Int = 64,
  @JsonNames("alto")
  val height: Int = 40,
  /** Manchas de la sala. */
  @JsonNames("manchas")
  val stains: List<StainDef> = listOf(),
  /** Cuántos interactuables nacen en la sala. */
  @JsonNames("interactuables")
  val interactables: IntSpan = IntSpan(8, 12),
  /** Cuántas armas aparecen en la sala. */
  @JsonNames("armas")
  val weapons: IntSpan = IntSpan(4, 6),
  /** Cuántos altares hay en la sala. */
  @JsonNames("altares")
  val altars: Int = 1,
  /** Enemigos iniciales. */
  @JsonNames("enemigosIniciales")
  val initialEnemies: Int = 3,
  /** Período entre apariciones de interactuables. */
  @JsonNames("aparicionInteractuables")
  val interactableSpawnEvery: Float = 12f,
  /** Máximo de interactuables en la sala. */
  @JsonNames("maxInteractuables")
  val maxInteractables: Int = 18,
)
