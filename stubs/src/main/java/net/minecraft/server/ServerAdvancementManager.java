// Stand-in for Minecraft: ServerAdvancementManager, with only what the mod calls.
package net.minecraft.server;

public class ServerAdvancementManager {
	// The advancements the loaded data packs define, by id (the stand-in has no data packs: standInAdd puts one in).
	private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.advancements.Advancement> standInAdvancements = new java.util.LinkedHashMap<>();

	protected ServerAdvancementManager() {
	}

	/** getAdvancement: the loaded advancement with that id, or null. */
	public net.minecraft.advancements.Advancement m_136041_(net.minecraft.resources.ResourceLocation resourceLocation) {
		return standInAdvancements.get(resourceLocation);
	}

	/** getAllAdvancements */
	public java.util.Collection<net.minecraft.advancements.Advancement> m_136028_() {
		return new java.util.ArrayList<>(standInAdvancements.values());
	}

	/** Loads an advancement as a data pack would: the given id, parent (or null) and one criterion per name (one named "done" when none given). */
	public net.minecraft.advancements.Advancement standInAdd(net.minecraft.resources.ResourceLocation id, net.minecraft.advancements.Advancement parent, String... criteria) {
		java.util.Map<String, net.minecraft.advancements.Criterion> map = new java.util.LinkedHashMap<>();
		for (String c : criteria.length == 0 ? new String[] {"done"} : criteria)
			map.put(c, new net.minecraft.advancements.Criterion());
		net.minecraft.advancements.Advancement adv = new net.minecraft.advancements.Advancement(id, parent, map);
		standInAdvancements.put(id, adv);
		return adv;
	}

	public net.minecraft.advancements.Advancement getAdvancement(net.minecraft.resources.ResourceLocation resourceLocation) {
		return m_136041_(resourceLocation);
	}
}
