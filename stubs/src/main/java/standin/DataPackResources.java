// Stand-in for the server's data pack resources (Minecraft's MultiPackResourceManager over the mods' data and the world's datapacks folder): what the server's reload listeners read.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The data packs of a world: each mod on the class path (the data/ folder of its folder or jar) first, then each
 * folder pack in the world's datapacks/ folder (sorted by name); a later pack's file replaces an earlier one's.
 */
public final class DataPackResources implements ResourceManager {
	/** The mod jars read so far, each opened once and kept open (as the game keeps its mod jars open). */
	private static final java.util.Map<Path, FileSystem> JARS = new HashMap<>();

	private final List<Path> dataRoots = new ArrayList<>();

	/** The packs of the mods in the given roots and of the world folder's datapacks/. */
	public DataPackResources(List<Path> modRoots, Path worldDir) {
		for (Path root : modRoots) {
			Path data = (Files.isRegularFile(root) ? jar(root) : root).resolve("data");
			if (Files.isDirectory(data))
				dataRoots.add(data);
		}
		Path packs = worldDir.resolve("datapacks");
		if (Files.isDirectory(packs)) {
			try (Stream<Path> list = Files.list(packs)) {
				list.filter(p -> Files.isDirectory(p.resolve("data"))).sorted().forEach(p -> dataRoots.add(p.resolve("data")));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** getResource: the data file NS/PATH of the last pack that has it. */
	@Override
	public java.util.Optional<Resource> m_213713_(ResourceLocation location) {
		Resource found = null;
		for (Path root : dataRoots) {
			Path file = root.resolve(location.m_135827_()).resolve(location.m_135815_());
			if (Files.isRegularFile(file))
				found = resource(file);
		}
		return java.util.Optional.ofNullable(found);
	}

	/** listResources: every data file under NS/FOLDER whose id (NS:FOLDER/...) passes the test, by id. */
	@Override
	public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> test) {
		Map<ResourceLocation, Resource> out = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
		for (Path root : dataRoots) {
			try (Stream<Path> namespaces = Files.list(root)) {
				for (Path ns : (Iterable<Path>) namespaces.filter(Files::isDirectory)::iterator) {
					Path dir = ns.resolve(folder);
					if (!Files.isDirectory(dir))
						continue;
					try (Stream<Path> files = Files.walk(dir)) {
						for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
							ResourceLocation id = new ResourceLocation(ns.getFileName().toString().replace("/", ""), ns.relativize(file).toString().replace('\\', '/'));
							if (test.test(id))
								out.put(id, resource(file));
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return out;
	}

	private static synchronized Path jar(Path file) {
		FileSystem fs = JARS.get(file);
		if (fs == null) {
			try {
				fs = FileSystems.newFileSystem(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			JARS.put(file, fs);
		}
		return fs.getPath("/");
	}

	private static Resource resource(Path file) {
		try {
			return new Resource(file.toUri().toURL());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
