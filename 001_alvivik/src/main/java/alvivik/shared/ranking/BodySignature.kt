package alvivik.shared.ranking

// Firma HMAC del cuerpo, que viaja en la cabecera `X-Firma`.
object BodySignature {
    const val HEADER = "X-Firma"

    /**
     * The receiver recomputes over the exact body string, so sign the text exactly as sent.
     */
    fun compute(secret: String, body: String): String = Hmac.hmac(secret, body)

    // Sin secreto o sin firma nunca es válida; si no, compara en tiempo constante.
    fun isValid(secret: String, body: String, signature: String?): Boolean {
        if (secret.isEmpty() || signature == null) return false
        return Hmac.equal(signature, Hmac.hmac(secret, body))
    }
}
