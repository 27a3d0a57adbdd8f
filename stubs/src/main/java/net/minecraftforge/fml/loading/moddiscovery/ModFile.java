// Stand-in for Forge: ModFile, a mod's jar (or class folder) on disk.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

public class ModFile {
	private final Path filePath;

	public ModFile(Path filePath) {
		this.filePath = filePath;
	}

	public Path getFilePath() {
		return filePath;
	}
}
