// Stand-in for Minecraft: ServerboundClientCommandPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundClientCommandPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> {
	protected ServerboundClientCommandPacket() {
	}

	/**
	 * Only REQUEST_STATS exists here; Minecraft's Action also has PERFORM_RESPAWN first, so
	 * ordinals differ.
	 */
	public enum Action {
		REQUEST_STATS,
		;
	}
	private net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action standInAction;

	public ServerboundClientCommandPacket(net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action action) {
		this.standInAction = action;
	}

	/** getAction */
	public net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action m_133829_() {
		return standInAction;
	}
}
