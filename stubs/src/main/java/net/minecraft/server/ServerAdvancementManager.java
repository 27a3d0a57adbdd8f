// Stand-in for Minecraft: ServerAdvancementManager, with only what the mod calls.
package net.minecraft.server;

public class ServerAdvancementManager {
	protected ServerAdvancementManager() {
	}
	public net.minecraft.advancements.Advancement m_136041_(net.minecraft.resources.ResourceLocation resourceLocation) {
		return null;
	}

	public java.util.List<net.minecraft.advancements.Advancement> m_136028_() {
		return null;
	}

	public net.minecraft.advancements.Advancement getAdvancement(net.minecraft.resources.ResourceLocation resourceLocation) {
		return m_136041_(resourceLocation);
	}
}
