package alvivik.shared.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class ReactionDef(
    val id: String,
    @JsonNames("tipo") val type: ReactionType,

    // ── CONDICIONES ──────────────────────────────────────────────
    // En celda fuente
    @JsonNames("requiere")          val requires:         List<String>,
    // En celda vecina
    @JsonNames("vecinoRequiere")    val neighbourRequires: List<String> = emptyList(),
    // Condiciones bloqueantes en celda fuente y vecina
    @JsonNames("prohibe")           val forbids:           List<String> = emptyList(),
    @JsonNames("vecinoProhibe")     val neighbourForbids:  List<String> = emptyList(),

    // ── EFECTOS ──────────────────────────────────────────────────
    // En celda fuente
    @JsonNames("quita")             val removes:           List<String> = emptyList(),
    @JsonNames("anade")             val adds:              List<String> = emptyList(),
    // En celda vecina
    @JsonNames("vecinoQuita")       val neighbourRemoves:  List<String> = emptyList(),
    @JsonNames("vecinoAnade")       val neighbourAdds:     List<String> = emptyList(),

    // ── PROBABILIDAD ─────────────────────────────────────────────
    @JsonNames("probabilidad")      val chance:            Float = 1.0f,

    // ── CAOS ─────────────────────────────────────────────────────
    @JsonNames("caos")              val chaos:             Float = 0.0f,

    // ── EVENTO ───────────────────────────────────────────────────
    // Opcional; null si la reacción no dispara ningún evento
    @JsonNames("evento")            val event:             String? = null
)
