package alvivik.client

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Properties
import java.util.zip.ZipInputStream
import alvivik.shared.update.UpdateSigning
import alvivik.shared.update.VersionManifest

/**
 * Self-update system: the game contacts the Clasificación to see if a
 * new Compilación is available, downloads it in the background and hands it to
 * a separate helper process that replaces the current installation.
 *
 * Everything fails silently: if the check fails (offline, no server), the game
 * keeps running exactly as before.
 */
object Updater {
	/** State of the background check / download. */
	sealed interface State {
		data object None : State
		data class Available(val manifest: VersionManifest) : State
		data class Downloading(val manifest: VersionManifest, val fraction: Float) : State

		/** The new version was staged; the game must close and relaunch. */
		data object Restart : State
		data class Failed(val reason: String, val values: List<Pair<String, Any>> = emptyList()) : State
	}

	/** Failure carrying a localization key and the values for its message. */
	class Failure(val key: String, val values: List<Pair<String, Any>> = emptyList()) : IllegalStateException(key)

	/**
	 * Returning Nothing lets this follow an elvis operator.
	 */
	private fun fail(key: String, vararg values: Pair<String, Any>): Nothing = throw Failure(key, values.toList())


	/**
	 * Written by the background threads and read by the game, hence volatile.
	 */
	@Volatile var state: State = State.None
		private set

	/** The server URL and the public key come from the bundled resources (the key is null without one). */
	private val server: String
	private val updatePublicKey: String?

	init {
		val p = Properties()
		javaClass.classLoader.getResourceAsStream("clasificacion.properties")?.use { p.load(it) }
		// The system property overrides the bundled URL; the trailing slash is trimmed so joined
		// paths never contain "//".
		server = (System.getProperty("alvivik.clasificacion") ?: p.getProperty("url", "")).trimEnd('/')
		updatePublicKey =
			javaClass.classLoader.getResourceAsStream("actualizacion.pub")
				?.use { it.readBytes().decodeToString().trim() }
				?.ifEmpty { null }
	}

	/** Auto-update is only possible in an installed build (a local installation and a public key). */
	val enabled: Boolean get() = updatePublicKey != null && server.isNotEmpty() && installation() != null && Version.build > 0

	/** Internal folder for the download and the extraction (temporary). */
	val tempDir: File get() = File(System.getProperty("java.io.tmpdir"), "alvivik-actualizacion")

	// Location of the installed Compilación ────────────

	/** The root of the current installation, or null in development or if it can't be detected. */
	fun installation(): File? {
		val prop = System.getProperty("alvivik.instalacion")
		val dir =
			if (prop !=
				null
			)
				File(prop)
			else
				runCatching {
					// The code source is a jar inside app/, so two parents up is the installation
					// root, which is then validated below.
					File(Updater::class.java.protectionDomain.codeSource.location.toURI()).parentFile?.parentFile
				}.getOrNull()
		return dir?.takeIf { File(it, "Alvivik.exe").isFile && File(it, "runtime/bin").isDirectory && File(it, "app").isDirectory }
	}

	/** Deletes temporary leftovers. */
	fun cleanUp() {
		runCatching { tempDir.deleteRecursively() }
		// Old pre-update backups
		installation()?.let { runCatching { File(it.parentFile, it.name + ".anterior").deleteRecursively() } }
	}

	// Verification and check ───────────────────────────────────────

	/** Checks for a new version without blocking. */
	fun check() {
		// Only the initial state triggers a check, so repeated calls start at most one thread;
		// after Failed no further check runs.
		if (!enabled || state != State.None) return
		Thread({
			val m =
				runCatching {
					val r =
						client.send(
							HttpRequest
								.newBuilder(URI("$server/api/version"))
								.timeout(Duration.ofSeconds(6))
								.GET()
								.build(),
							HttpResponse.BodyHandlers.ofString(),
						)
					if (r.statusCode() == 200)
						UpdateSigning.read(
							r.body(),
							updatePublicKey!!,
						)
					else
						null
				}.getOrNull()
			// A failed request, a non-200 reply or an unreadable manifest all leave m null here.
			if (UpdateSigning.isNewer(Version.build, m)) state = State.Available(m!!)
		}, "update-check").apply { isDaemon = true }.start()
	}

	/** Starts in the background downloading and staging of the update. */
	fun update() {
		val avail = state as? State.Available ?: return
		// Leaving Available before the thread starts makes a repeated call return at the cast
		// above.
		state = State.Downloading(avail.manifest, 0f)
		Thread({
			runCatching { prepare(avail.manifest) }
				.onSuccess { state = State.Restart }
				.onFailure { state = State.Failed((it as? Failure)?.key ?: it.message ?: it.javaClass.simpleName, (it as? Failure)?.values ?: emptyList()) }
		}, "update-download").apply { isDaemon = true }.start()
	}

	private fun prepare(m: VersionManifest) {
		val installation = installation() ?: fail("update.error.no_installation")
		// Wiping earlier leftovers keeps the folder search below from picking an older extraction.
		tempDir.deleteRecursively()
		tempDir.mkdirs()
		val zip = File(tempDir, "nueva.zip")
		download(m, zip)
		// Never unzip or execute something that is not exactly what was published.
		if (zip.length() != m.size) fail("update.error.incomplete")
		if (UpdateSigning.sha256(zip) != m.sha256) fail("update.error.mismatch")

		val extracted = File(tempDir, "nueva")
		unzip(zip, extracted)
		zip.delete()
		// The zip contains the version folder (`<versión>/Alvivik.exe`).
		val newInstall = extracted.listFiles()?.firstOrNull { File(it, "Alvivik.exe").isFile } ?: fail("update.error.no_exe")
		val java =
			listOf("runtime/bin/javaw.exe", "runtime/bin/java.exe", "runtime/bin/java")
				.map { File(newInstall, it) }
				.firstOrNull { it.isFile }
				?: fail("update.error.no_java")
		// Zip entries carry no execute permission, which Unix-like systems need to start these.
		listOf(java, File(newInstall, "Alvivik.exe")).forEach { it.setExecutable(true) }

		// The helper runs in a separate process; it gets this process's pid, the installation, the new version and the log file.
		ProcessBuilder(
			java.absolutePath,
			"-cp",
			File(newInstall, "app/shared.jar").absolutePath,
			"alvivik.updater.UpdateHelper",
			ProcessHandle
				.current()
				.pid()
				.toString(),
			installation.absolutePath,
			newInstall.absolutePath,
			File(CrashReports.dataFolder(), "actualizacion.log").absolutePath,
		).directory(tempDir)
			.start()
	}

	private fun download(m: VersionManifest, destination: File) {
		val r =
			client.send(
				HttpRequest
					.newBuilder(URI("$server/${m.url}"))
					.timeout(Duration.ofMinutes(10))
					.GET()
					.build(),
				HttpResponse.BodyHandlers.ofInputStream(),
			)
		if (r.statusCode() != 200) {
			r.body().close()
			fail("update.error.http", "status" to r.statusCode())
		}
		r.body().use { input ->
			destination.outputStream().use { output ->
				val buf = ByteArray(64 * 1024)
				var total = 0L
				while (true) {
					val n = input.read(buf)
					if (n < 0) break
					total += n
					// Never more than declared: protects against serving an arbitrary file.
					if (total > m.size) fail("update.error.too_big")
					output.write(buf, 0, n)
					// For example, 32 MiB received of a 128 MiB package gives 0.25.
					state = State.Downloading(m, total.toFloat() / m.size)
				}
			}
		}
	}

	/** Extracts the zip into [destination], blocking any entry that escapes from there with "../". */
	fun unzip(
		zip: File,
		destination: File,
	) {
		val root = destination.canonicalFile
		ZipInputStream(zip.inputStream().buffered()).use { z ->
			while (true) {
				val e = z.nextEntry ?: break
				// Backslashes are normalized so Windows-style entry names are resolved as paths
				// and trailing-slash directories are still recognized.
				val name = e.name.replace('\\', '/')
				val f = File(root, name).canonicalFile
				// Appending the separator rejects entries that resolve to the root itself or to a
				// sibling folder whose name merely starts with the root's name.
				if (!f.path.startsWith(root.path + File.separator)) fail("update.error.zip_slip", "entry" to e.name)
				if (name.endsWith("/")) {
					f.mkdirs()
				} else {
					// The parent is never null because f lies strictly below root.
					f.parentFile.mkdirs()
					f.outputStream().use { z.copyTo(it) }
				}
			}
		}
	}

	private val client: HttpClient by lazy {
		HttpClient
			.newBuilder()
			.connectTimeout(Duration.ofSeconds(4))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build()
	}
}
