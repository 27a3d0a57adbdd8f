// Stand-in for Minecraft: ClientPacketListener, with only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
	protected ClientPacketListener() {
	}

	/** Stand-in: the client's connection to the integrated server of the stand-in game. */
	public static ClientPacketListener standIn() {
		return new ClientPacketListener();
	}

	/** sendCommand: the server runs the command (without its '/') as this client's player. */
	public void m_246623_(String command) {
		standin.StandInGame.commandFromClient(command);
	}

	public void sendCommand(String command) {
		m_246623_(command);
	}

	/** send */
	public void m_104955_(net.minecraft.network.protocol.Packet<?> packet) {
		// the server answers a stats request with the player's stats (ClientboundAwardStatsPacket)
		if (packet instanceof net.minecraft.network.protocol.game.ServerboundClientCommandPacket command
				&& command.m_133829_() == net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.REQUEST_STATS)
			standin.StandInGame.sendStatsToClient();
	}

	public void send(net.minecraft.network.protocol.Packet<?> packet) {
		m_104955_(packet);
	}

	private final net.minecraft.client.multiplayer.ClientAdvancements advancements = new net.minecraft.client.multiplayer.ClientAdvancements();

	/** getAdvancements */
	public net.minecraft.client.multiplayer.ClientAdvancements m_105145_() {
		return advancements;
	}

	/** getPlayerInfo: the tab-list entry of a player on the server (the integrated server's player list), null for one who is not there. */
	public net.minecraft.client.multiplayer.PlayerInfo m_104949_(java.util.UUID uUID) {
		standin.StandInGame game = standin.StandInGame.current();
		net.minecraft.server.level.ServerPlayer player = game == null || game.server() == null || uUID == null ? null : game.server().m_6846_().m_11259_(uUID);
		return player == null ? null : new PlayerInfo(player);
	}
}
