package alvivik.client

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Disposable
import java.io.File

/**
 * Carga los assets del juego desde las mods/packs instalados.
 *
 * Todos los assets van por un solo [AssetManager] (una sola pasada de carga):
 * las texturas se leen como *frames* y las pistas de audio como tracks separados.
 *
 * Convenciones de carpeta dentro del pack:
 * - `sprites/` → un PNG por nombre. La textura se parte en cuadros cuadrados
 *   (alto×alto) de izquierda a derecha; si es más angosta que alta, toda la
 *   textura es un solo cuadro.
 * - `sonidos/` → efectos cortos (wav/ogg/mp3).
 * - `musica/` → pistas de música y ambiente (wav/ogg/mp3).
 *
 * Con el mismo nombre, el archivo del último pack leído reemplaza al anterior.
 * Los packs de [VISUAL_PACKS] se leen después de los seleccionados, así que
 * sus sprites tienen prioridad y se cargan con mipmaps.
 */
class Assets(modsFolder: File, packs: List<String>) : Disposable {
    companion object {
        /**
         * Packs extra que se usan solos por sus sprites si su carpeta existe:
         * no necesitan estar seleccionados como modificador.
         */
        val VISUAL_PACKS = listOf("hd")

        // Mipmaps para que los sprites HD se vean bien al achicarse.
        private val HD_PARAMETERS = TextureLoader.TextureParameter().apply {
            genMipMaps = true
            minFilter = Texture.TextureFilter.MipMapLinearNearest
            magFilter = Texture.TextureFilter.Nearest
        }
    }

    /**
     * The paths collected below are absolute, so the resolver must use them as given.
     */
    private val manager = AssetManager(AbsoluteFileHandleResolver())
    private val textures = HashMap<String, Texture>()
    private val frames = HashMap<String, Array<TextureRegion>>()
    private val sounds = HashMap<String, Sound>()
    private val musics = HashMap<String, Music>()
    private val lastSound = HashMap<String, Long>()
    var volume: Float = 0.8f

    init {
        // Keyed by name without extension, so a later pack with the same name overwrites the
        // earlier path.
        val spritePaths = HashMap<String, String>()
        val soundPaths = HashMap<String, String>()
        val musicPaths = HashMap<String, String>()
        // A visual pack that is already selected is skipped here so it isn't read twice. The
        // others are read after the selection and win name clashes.
        val visualPacks = VISUAL_PACKS
            .filter { it !in packs && File(modsFolder, it).isDirectory }
        (packs + visualPacks).forEach { pack ->
            File(modsFolder, "$pack/musica")
                .listFiles { f -> f.extension == "wav" || f.extension == "ogg" || f.extension == "mp3" }
                ?.forEach { musicPaths[it.nameWithoutExtension] = it.absolutePath }
            File(modsFolder, "$pack/sprites")
                .listFiles { f -> f.extension == "png" }
                ?.forEach { spritePaths[it.nameWithoutExtension] = it.absolutePath }
            File(modsFolder, "$pack/sonidos")
                .listFiles { f -> f.extension == "wav" || f.extension == "ogg" || f.extension == "mp3" }
                ?.forEach { soundPaths[it.nameWithoutExtension] = it.absolutePath }
        }
        // Prefix match on the winning path, so a sprite gets mipmaps only if its last copy came
        // from a visual pack.
        val hdFolders = visualPacks.map { File(modsFolder, "$it/sprites").absolutePath }
        spritePaths.values.forEach { path ->
            if (hdFolders.any { path.startsWith(it) }) {
                manager.load(path, Texture::class.java, HD_PARAMETERS)
            } else {
                manager.load(path, Texture::class.java)
            }
        }
        soundPaths.values.forEach { manager.load(it, Sound::class.java) }
        musicPaths.values.forEach { manager.load(it, Music::class.java) }
        // Blocks until every queued asset is loaded, because the get() calls below need them
        // finished.
        manager.finishLoading()
        spritePaths.forEach { (name, path) -> textures[name] = manager.get(path, Texture::class.java) }
        soundPaths.forEach { (name, path) -> sounds[name] = manager.get(path, Sound::class.java) }
        musicPaths.forEach { (name, path) -> musics[name] = manager.get(path, Music::class.java) }
    }

    /** La pista nombrada, o null si el pack no la trae. */
    fun music(name: String): Music? = musics[name]

    /**
     * Frames de la animación: la textura partida en cuadrados de alto×alto,
     * al menos uno; si es más angosta que alta, toda la textura es el único
     * cuadro. Se guardan tras el primer pedido. Null si el PNG no existe.
     */
    fun frames(name: String): Array<TextureRegion>? {
        frames[name]?.let { return it }
        val texture = textures[name] ?: return null
        val side = texture.height
        // The frame count is width / height, rounded down, with a minimum of one. A 256×64 strip
        // gives 4 frames, and 200×64 gives 3 and leaves 8 px unused.
        return Array(maxOf(1, texture.width / side)) { i ->
            TextureRegion(texture, i * side, 0, minOf(side, texture.width), side)
        }.also { frames[name] = it }
    }

    /** Un frame suelto (para los íconos). Null si el sprite no existe. */
    fun frame(name: String, n: Int = 0): TextureRegion? =
        frames(name)?.let { it[Math.floorMod(n, it.size)] }

    /**
     * Reproduce el efecto nombrado. Devuelve true si el pack traía ese nombre.
     * Se limita a un disparo cada `gapMs` por efecto para que las ráfagas no
     * saturen el audio.
     */
    fun playSound(name: String, volume: Float = 1f, pan: Float = 0f, tone: Float = 1f, gapMs: Long = 40): Boolean {
        val s = sounds[name] ?: return false
        val now = System.currentTimeMillis()
        // A name never played reads as 0, so its first call always plays. A throttled call still
        // returns true because the name exists.
        if (now - (lastSound[name] ?: 0L) < gapMs) return true
        lastSound[name] = now
        s.play(
            volume * this.volume,
            tone * MathUtils.random(0.92f, 1.08f),
            pan.coerceIn(-1f, 1f),
        )
        return true
    }

    /**
     * Releases everything loaded through the manager. Textures, frames, sounds and music already
     * handed out become unusable.
     */
    override fun dispose() = manager.dispose()
}
