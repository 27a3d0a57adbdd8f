// Stand-in for Minecraft: PlayerAdvancements, with only what the mod calls.
package net.minecraft.server;

public class PlayerAdvancements {
	protected PlayerAdvancements() {
	}
	public net.minecraft.advancements.AdvancementProgress m_135996_(net.minecraft.advancements.Advancement advancement) {
		return null;
	}

	public void m_135988_(net.minecraft.advancements.Advancement advancement, String string) {
	}

	public void m_135998_(net.minecraft.advancements.Advancement advancement, String string) {
	}
	public void m_135992_(net.minecraft.server.level.ServerPlayer serverPlayer) {
	}

	public net.minecraft.advancements.AdvancementProgress getOrStartProgress(net.minecraft.advancements.Advancement advancement) {
		return m_135996_(advancement);
	}

	public void award(net.minecraft.advancements.Advancement advancement, String string) {
		m_135988_(advancement, string);
	}
}
