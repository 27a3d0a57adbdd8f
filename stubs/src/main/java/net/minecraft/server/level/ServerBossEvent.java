// Stand-in for Minecraft: ServerBossEvent, with only what the mod calls.
package net.minecraft.server.level;

/**
 * Every body here is empty, unlike Minecraft's: this bar stores and sends nothing.
 */
public class ServerBossEvent extends net.minecraft.world.BossEvent {
	protected ServerBossEvent() {
	}
	public void m_7003_(boolean bValue) {
	}

	public void m_6543_(net.minecraft.server.level.ServerPlayer serverPlayer) {
	}

	public void m_6539_(net.minecraft.server.level.ServerPlayer serverPlayer) {
	}

	public void m_8321_(boolean bValue) {
	}

	public void m_6456_(net.minecraft.network.chat.Component component) {
	}
	public void m_142711_(float fValue) {
	}

	public ServerBossEvent(net.minecraft.network.chat.Component component, net.minecraft.world.BossEvent.BossBarColor bossBarColor, net.minecraft.world.BossEvent.BossBarOverlay bossBarOverlay) {
	}

	public void m_6451_(net.minecraft.world.BossEvent.BossBarColor bossBarColor) {
	}
}
