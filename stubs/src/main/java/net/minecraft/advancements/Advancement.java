// Stand-in for Minecraft: Advancement, with only what the mod calls.
package net.minecraft.advancements;

public class Advancement {
	protected Advancement() {
	}
	public net.minecraft.resources.ResourceLocation m_138327_() {
		return null;
	}

	public net.minecraft.advancements.Advancement m_138319_() {
		return null;
	}
}
