// Stand-in for Minecraft: PlayerAdvancements, with only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
	// By id, so the progress outlasts a reload of the data packs (which builds the advancements again).
	private final Map<net.minecraft.resources.ResourceLocation, AdvancementProgress> progress = new HashMap<>();
	private net.minecraft.server.level.ServerPlayer player;

	public PlayerAdvancements() {
	}

	/** getOrStartProgress: the player's progress of the advancement, over the criteria it has now. */
	public AdvancementProgress m_135996_(Advancement advancement) {
		AdvancementProgress p = progress.computeIfAbsent(advancement.m_138327_(), id -> new AdvancementProgress());
		p.m_8198_(advancement.m_138325_() == null ? Map.of() : advancement.m_138325_());
		return p;
	}

	/** award: the criterion is granted; when that completes the advancement, Forge's AdvancementEvent.AdvancementEarnEvent is posted for the player. */
	public boolean m_135988_(Advancement advancement, String criterion) {
		AdvancementProgress progress = m_135996_(advancement);
		boolean wasDone = progress.m_8193_();
		boolean granted = progress.m_8196_(criterion);
		if (granted && !wasDone && progress.m_8193_() && player != null)
			standin.StandInGame.post(new net.minecraftforge.event.entity.player.AdvancementEvent.AdvancementEarnEvent(player, advancement));
		if (granted)
			standin.StandInGame.advancementChanged(player, advancement, progress);
		return granted;
	}

	/** revoke */
	public boolean m_135998_(Advancement advancement, String criterion) {
		AdvancementProgress progress = m_135996_(advancement);
		boolean revoked = progress.m_8209_(criterion);
		if (revoked)
			standin.StandInGame.advancementChanged(player, advancement, progress);
		return revoked;
	}

	/** setPlayer */
	public void m_135979_(net.minecraft.server.level.ServerPlayer player) {
		this.player = player;
	}

	/** flushDirty */
	public void m_135992_(net.minecraft.server.level.ServerPlayer serverPlayer) {
	}

	public AdvancementProgress getOrStartProgress(Advancement advancement) {
		return m_135996_(advancement);
	}

	public boolean award(Advancement advancement, String criterion) {
		return m_135988_(advancement, criterion);
	}

	public boolean revoke(Advancement advancement, String criterion) {
		return m_135998_(advancement, criterion);
	}
}
