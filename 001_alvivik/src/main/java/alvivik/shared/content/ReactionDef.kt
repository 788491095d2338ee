package alvivik.shared.content

import kotlinx.serialization.Serializable

@Serializable
data class ReactionDef(
    val id: String,
    @kotlinx.serialization.json.JsonNames("tipo") val type: ReactionType,

    // ── CONDICIONES ──────────────────────────────────────────────
    // En celda fuente
    @kotlinx.serialization.json.JsonNames("requiere")          val requires:         List<String>,
    // En celda vecina
    @kotlinx.serialization.json.JsonNames("vecinoRequiere")    val neighbourRequires: List<String> = emptyList(),
    // Condiciones bloqueantes en celda fuente y vecina
    @kotlinx.serialization.json.JsonNames("prohibe")           val forbids:           List<String> = emptyList(),
    @kotlinx.serialization.json.JsonNames("vecinoProhibe")     val neighbourForbids:  List<String> = emptyList(),

    // ── EFECTOS ──────────────────────────────────────────────────
    // En celda fuente
    @kotlinx.serialization.json.JsonNames("quita")             val removes:           List<String> = emptyList(),
    @kotlinx.serialization.json.JsonNames("anade")             val adds:              List<String> = emptyList(),
    // En celda vecina
    @kotlinx.serialization.json.JsonNames("vecinoQuita")       val neighbourRemoves:  List<String> = emptyList(),
    @kotlinx.serialization.json.JsonNames("vecinoAnade")       val neighbourAdds:     List<String> = emptyList(),

    // ── PROBABILIDAD ─────────────────────────────────────────────
    @kotlinx.serialization.json.JsonNames("probabilidad")      val chance:            Float = 1.0f,

    // ── CAOS ─────────────────────────────────────────────────────
    @kotlinx.serialization.json.JsonNames("caos")              val chaos:             Float = 0.0f,

    // ── EVENTO ───────────────────────────────────────────────────
    // Opcional; null si la reacción no dispara ningún evento
    @kotlinx.serialization.json.JsonNames("evento")            val event:             String? = null
)
