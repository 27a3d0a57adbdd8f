// Stand-in for Minecraft: AdvancementList, with only what the mod calls.
package net.minecraft.advancements;

public class AdvancementList {
	private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.advancements.Advancement> advancements = new java.util.HashMap<>();

	public AdvancementList() {
	}

	public net.minecraft.advancements.Advancement m_139337_(net.minecraft.resources.ResourceLocation id) {
		return advancements.get(id);
	}

	/** Stand-in: adds an advancement the server sent. */
	public void standInAdd(net.minecraft.advancements.Advancement advancement) {
		advancements.put(advancement.m_138327_(), advancement);
	}
}
