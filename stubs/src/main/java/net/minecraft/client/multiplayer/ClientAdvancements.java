// Stand-in for Minecraft: ClientAdvancements, with only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientAdvancements {
	private final net.minecraft.advancements.AdvancementList advancements = new net.minecraft.advancements.AdvancementList();

	public ClientAdvancements() {
	}

	public net.minecraft.advancements.AdvancementList m_104396_() {
		return advancements;
	}
}
