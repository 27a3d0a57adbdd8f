// Stand-in for Minecraft: ServerAdvancementManager, the server's advancements as the data packs define them (data/NS/advancements/PATH.json: its parent and criteria).
package net.minecraft.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager extends net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener {
	// The advancements the loaded data packs define, by id.
	private Map<ResourceLocation, Advancement> standInAdvancements = new LinkedHashMap<>();

	protected ServerAdvancementManager() {
		super(new com.google.gson.Gson(), "advancements");
	}

	/** apply: each advancement is built after its parent ("parent"), with one criterion per name under "criteria"; one whose parent is not loaded is left out. */
	@Override
	protected void apply(Map<ResourceLocation, JsonElement> map, net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
		Map<ResourceLocation, Advancement> built = new LinkedHashMap<>();
		Map<ResourceLocation, JsonObject> left = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
		for (Map.Entry<ResourceLocation, JsonElement> e : map.entrySet())
			if (e.getValue().isJsonObject())
				left.put(e.getKey(), e.getValue().getAsJsonObject());
		for (boolean more = true; more;) {
			more = false;
			for (Iterator<Map.Entry<ResourceLocation, JsonObject>> it = left.entrySet().iterator(); it.hasNext();) {
				Map.Entry<ResourceLocation, JsonObject> e = it.next();
				JsonObject json = e.getValue();
				Advancement parent = json.has("parent") ? built.get(new ResourceLocation(json.get("parent").getAsString())) : null;
				if (json.has("parent") && parent == null)
					continue;
				Map<String, Criterion> criteria = new LinkedHashMap<>();
				if (json.has("criteria"))
					for (String name : json.getAsJsonObject("criteria").keySet())
						criteria.put(name, new Criterion());
				built.put(e.getKey(), new Advancement(e.getKey(), parent, criteria));
				it.remove();
				more = true;
			}
		}
		for (ResourceLocation id : left.keySet())
			org.slf4j.LoggerFactory.getLogger(ServerAdvancementManager.class).warn("Couldn't load advancement {}: its parent is not loaded", id);
		standInAdvancements = built;
	}

	/** getAdvancement: the loaded advancement with that id, or null. */
	public net.minecraft.advancements.Advancement m_136041_(net.minecraft.resources.ResourceLocation resourceLocation) {
		return standInAdvancements.get(resourceLocation);
	}

	/** getAllAdvancements */
	public java.util.Collection<net.minecraft.advancements.Advancement> m_136028_() {
		return new java.util.ArrayList<>(standInAdvancements.values());
	}

	public net.minecraft.advancements.Advancement getAdvancement(net.minecraft.resources.ResourceLocation resourceLocation) {
		return m_136041_(resourceLocation);
	}
}
