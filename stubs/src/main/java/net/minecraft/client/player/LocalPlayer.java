// Stand-in for Minecraft: LocalPlayer, with only what the mod calls.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer implements dev.kosmx.playerAnim.impl.IAnimatedPlayer {
	protected LocalPlayer() {
	}

	/** connection: the client's connection to the server. */
	public net.minecraft.client.multiplayer.ClientPacketListener f_108617_ = net.minecraft.client.multiplayer.ClientPacketListener.standIn();
	public net.minecraft.client.multiplayer.ClientPacketListener connection = f_108617_;

	/** Stand-in: the player this client plays as, in the client's level. */
	public LocalPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
		super(level, profile);
	}

	/** closeContainer: the open menu screen closes (the stand-in game then closes the menu on both sides); without one, back to the inventory menu. */
	@Override
	public void m_6915_() {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		if (mc != null && mc.f_91074_ == this && mc.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>)
			mc.m_91152_(null);
		else
			super.m_6915_();
	}

	/** getPermissionLevel: the level the server told this client (the stand-in game sets it). */
	@Override
	public int m_8088_() {
		return standInPermissionLevel;
	}

	private int standInPermissionLevel;

	/** Stand-in: the op level the server gave this player. */
	public void setPermissionLevel(int level) {
		this.standInPermissionLevel = level;
	}

	/** displayClientMessage: shown on this client's screen. */
	@Override
	public void m_5661_(net.minecraft.network.chat.Component component, boolean actionBar) {
		standin.StandInGame.showMessage(this, component, actionBar);
	}

	/** sendSystemMessage: shown in this client's chat. */
	@Override
	public void m_213846_(net.minecraft.network.chat.Component component) {
		standin.StandInGame.showMessage(this, component, false);
	}
	public void m_19884_(double dValue, double dValue2) {
	}

	public net.minecraft.world.item.ItemStack m_21211_() {
		return super.m_21211_();
	}

	/** getUseItemRemainingTicks */
	public int m_21212_() {
		return super.m_21212_();
	}

	/** getStats */
	public net.minecraft.stats.StatsCounter m_108630_() {
		return standInStats;
	}

	private final net.minecraft.stats.StatsCounter standInStats = new net.minecraft.stats.StatsCounter();
}
