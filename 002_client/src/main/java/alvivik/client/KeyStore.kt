package alvivik.client

/** Almacén persistente de las opciones del jugador. */
interface KeyStore {
    /**
     * null means nothing is stored, and Controls then uses the default.
     */
    fun read(key: String): Int?
    fun write(key: String, amount: Int)
    fun delete(key: String)
}
