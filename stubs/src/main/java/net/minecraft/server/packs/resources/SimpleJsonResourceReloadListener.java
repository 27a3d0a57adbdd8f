// Stand-in for Minecraft: SimpleJsonResourceReloadListener, with only what the mod calls.
package net.minecraft.server.packs.resources;

public abstract class SimpleJsonResourceReloadListener extends net.minecraft.server.packs.resources.SimplePreparableReloadListener<java.util.Map<net.minecraft.resources.ResourceLocation,com.google.gson.JsonElement>> {
	private com.google.gson.Gson gson = new com.google.gson.Gson();
	private String directory = "";

	protected SimpleJsonResourceReloadListener() {
	}
	/**
	 * Does nothing here, while in Minecraft this apply is abstract, so a subclass that leaves it
	 * out still compiles against this stub.
	 */
	protected void apply(java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> map, net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
	}

	public SimpleJsonResourceReloadListener(com.google.gson.Gson gson, String string) {
		this.gson = gson;
		this.directory = string;
	}

	/** prepare: each NS:DIRECTORY/PATH.json of the resources, parsed, under the id NS:PATH; a file that does not parse is left out. */
	@Override
	protected java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> m_5944_(net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
		java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> out = new java.util.HashMap<>();
		for (java.util.Map.Entry<net.minecraft.resources.ResourceLocation, Resource> e : rm.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).entrySet()) {
			String path = e.getKey().m_135815_();
			net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation(e.getKey().m_135827_(), path.substring(directory.length() + 1, path.length() - ".json".length()));
			try (java.io.Reader reader = e.getValue().m_215508_()) {
				com.google.gson.JsonElement json = gson.fromJson(reader, com.google.gson.JsonElement.class);
				if (json != null)
					out.put(id, json);
			} catch (java.io.IOException | RuntimeException ex) {
				org.slf4j.LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class).error("Couldn't parse data file {} from {}", id, e.getKey(), ex);
			}
		}
		return out;
	}

	/** apply (Minecraft's m_5787_ for this class): hands on to apply. */
	@Override
	protected void m_5787_(java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> map, net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
		apply(map, rm, profiler);
	}
}
