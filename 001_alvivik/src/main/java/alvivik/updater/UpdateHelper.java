/*
 * Replaces an installed game directory with a downloaded one and then relaunches the game. main
 * reads a process id, the installation path, the new version's path and a log path, waits for that
 * process to end, calls update and exits with 0 on success or 1 otherwise. update moves the
 * current installation to a sibling ".anterior" directory, copies the new tree into place, and if
 * the copy fails it deletes the partial copy and moves the old one back. After success and after
 * either failure it still tries to launch the game. Problems are appended to the log instead of
 * being thrown.
 */
package alvivik.updater;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Applies a downloaded installation by replacing the current installation and
 * then launching the game again.
 */
public final class UpdateHelper {
	private UpdateHelper() {
	}

	public static void main(String[] args) throws Exception {
		// Arguments are positional: process id, installation, new version, log file.
		long pid = Long.parseLong(args[0]);
		Path installation = Paths.get(args[1]);
		Path newer = Paths.get(args[2]);
		Path log = Paths.get(args[3]);
		waitFor(pid);
		boolean ok = update(installation, newer, log, UpdateHelper::launchGame);
		System.exit(ok ? 0 : 1);
	}

	static void waitFor(long pid) throws Exception {
		Optional<ProcessHandle> process = ProcessHandle.of(pid);
		if (process.isPresent()) {
			// If the process has not ended within 120 seconds, the TimeoutException leaves main
			// before any file is touched.
			process.get().onExit().get(120, TimeUnit.SECONDS);
		}
		Thread.sleep(500);
	}

	/**
	 * Replaces {@code installation} with {@code newer}. It first moves the current
	 * installation aside, so that the previous version remains intact if
	 * something fails. Returns true if the update is applied.
	 */
	public static boolean update(Path installation, Path newer, Path log, Launcher launcher) {
		// For example, ".../Alvivik" is set aside as ".../Alvivik.anterior".
		Path previous = installation.resolveSibling(installation.getFileName() + ".anterior");
		try {
			writeLog(log, "Updating " + installation + " with " + newer);
			// Checking before anything moves means a bad download leaves the installation
			// untouched, and the catch below relaunches it as it was.
			if (!Files.isRegularFile(newer.resolve("Alvivik.exe"))) {
				throw new IOException("the new version has no Alvivik.exe");
			}
			// Move the old version out of the way.
			delete(previous);
			move(installation, previous);
		} catch (Exception e) {
			writeLog(log, "Could not move the installation aside: " + stackTrace(e));
			launch(launcher, installation, log);
			return false;
		}
		try {
			copy(newer, installation);
		} catch (Exception e) {
			writeLog(log, "Copy failed, restoring the previous version: " + stackTrace(e));
			try {
				// The partial copy must go before the old directory can be moved back under the
				// same name.
				delete(installation);
				move(previous, installation);
			} catch (Exception restoreError) {
				writeLog(log,
						"Could not restore! The previous version is in " + previous + ": " + stackTrace(restoreError));
			}
			launch(launcher, installation, log);
			return false;
		}
		writeLog(log, "Updated.");
		launch(launcher, installation, log);
		try {
			// Runs only after the game has been launched; a failure here is logged and does not
			// change the result.
			delete(previous);
		} catch (Exception e) {
			writeLog(log, "Could not delete " + previous + " (it will be deleted another time).");
		}
		return true;
	}

	private static void launch(Launcher launcher, Path installation, Path log) {
		try {
			launcher.open(installation);
		} catch (Exception e) {
			writeLog(log, "Could not launch the game: " + stackTrace(e));
		}
	}

	/**
	 * Starts the executable with the installation as working directory and does not wait for it.
	 */
	private static void launchGame(Path installation) throws IOException {
		new ProcessBuilder(installation.resolve("Alvivik.exe").toString())
				.directory(installation.toFile())
				.start();
	}

	/** Retries the move up to 40 times, 250 ms apart. */
	static void move(Path from, Path to) throws Exception {
		IOException last = null;
		// 40 attempts 250 ms apart give about 10 seconds; if every attempt fails, the last
		// IOException is rethrown.
		for (int i = 0; i < 40; i++) {
			try {
				Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
				return;
			} catch (IOException e) {
				last = e;
				Thread.sleep(250);
			}
		}
		throw last;
	}

	static void copy(Path from, Path to) throws IOException {
		Files.walkFileTree(from, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
				// The root relativizes to an empty path, so the target directory itself is created
				// first.
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * A missing path is a no-op; postVisitDirectory runs after a directory's contents are deleted,
	 * so it is empty by then.
	 */
	static void delete(Path path) throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void writeLog(Path log, String text) {
		try {
			Files.createDirectories(log.getParent());
			// Each entry is a timestamp plus text, appended; I/O errors are swallowed so logging
			// never stops the update.
			Files.write(log,
					(LocalDateTime.now() + "  " + text + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// No way to report anything.
		}
	}

	private static String stackTrace(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * main passes launchGame; other callers of update can supply a different launch action.
	 */
	public interface Launcher {
		void open(Path installation) throws IOException;
	}
}
