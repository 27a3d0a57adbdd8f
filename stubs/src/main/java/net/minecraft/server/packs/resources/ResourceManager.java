// Stand-in for Minecraft: ResourceManager, with only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
	/** getResource: the file under assets/ (or data/) on the class path. */
	default java.util.Optional<Resource> m_213713_(net.minecraft.resources.ResourceLocation location) {
		ClassLoader loader = ResourceManager.class.getClassLoader();
		for (String root : new String[] { "assets/", "data/" }) {
			java.net.URL url = loader.getResource(root + location.m_135827_() + "/" + location.m_135815_());
			if (url != null)
				return java.util.Optional.of(new Resource(url));
		}
		return java.util.Optional.empty();
	}

	/** getResourceOrThrow */
	default Resource m_215593_(net.minecraft.resources.ResourceLocation location) throws java.io.FileNotFoundException {
		return m_213713_(location).orElseThrow(() -> new java.io.FileNotFoundException(location.toString()));
	}

	default java.io.InputStream m_215595_(net.minecraft.resources.ResourceLocation resourceLocation) {
		return null;
	}

	/** listResources: the resources under a folder whose ids pass the test (this default finds none). */
	default java.util.Map<net.minecraft.resources.ResourceLocation, Resource> m_214159_(String folder, java.util.function.Predicate<net.minecraft.resources.ResourceLocation> test) {
		return java.util.Map.of();
	}
}
