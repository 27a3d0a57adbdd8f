// Stand-in for Minecraft: ClientAdvancements, with only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientAdvancements {
	private final net.minecraft.advancements.AdvancementList advancements = new net.minecraft.advancements.AdvancementList();
	// The progress of each advancement as the server last sent it.
	private final java.util.Map<net.minecraft.advancements.Advancement, net.minecraft.advancements.AdvancementProgress> progress = new java.util.HashMap<>();

	public ClientAdvancements() {
	}

	public net.minecraft.advancements.AdvancementList m_104396_() {
		return advancements;
	}

	/** Stand-in: an update from the server (ClientboundUpdateAdvancementsPacket) for one advancement and its progress. */
	public void standInUpdate(net.minecraft.advancements.Advancement advancement, net.minecraft.advancements.AdvancementProgress advancementProgress) {
		advancements.standInAdd(advancement);
		progress.put(advancement, advancementProgress);
	}
}
