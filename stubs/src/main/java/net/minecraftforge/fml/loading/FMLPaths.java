// Stand-in for Forge: FMLPaths, the game directory and the folders in it.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The game directory is the system property "standin.gameDir" if set, else the working directory; the stand-in
 * game may change it with setGameDir before the mod runs. CONFIGDIR and MODSDIR are created on first get().
 */
public enum FMLPaths {
	GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

	private static Path gameDir = Paths.get(System.getProperty("standin.gameDir", ".")).toAbsolutePath().normalize();

	private final String relative;

	FMLPaths(String relative) {
		this.relative = relative;
	}

	public Path get() {
		Path p = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
		if (!relative.isEmpty() && !Files.isDirectory(p)) {
			try {
				Files.createDirectories(p);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return p;
	}

	/** Stand-in hook: the folder that plays the game directory. */
	public static void setGameDir(Path dir) {
		gameDir = dir.toAbsolutePath().normalize();
	}
}
