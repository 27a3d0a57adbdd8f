// Stand-in for Minecraft: ServerGamePacketListenerImpl, with only what the mod calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl implements net.minecraft.network.protocol.game.ServerGamePacketListener {
	/** connection */
	public final net.minecraft.network.Connection f_9742_;
	public final net.minecraft.network.Connection connection;
	/** player */
	public net.minecraft.server.level.ServerPlayer f_9743_;
	private final net.minecraft.server.MinecraftServer server;

	public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, net.minecraft.network.Connection connection, net.minecraft.server.level.ServerPlayer player) {
		this.server = server;
		this.f_9742_ = connection;
		this.connection = connection;
		this.f_9743_ = player;
		player.f_8906_ = this;
		player.connection = this;
	}

	/** teleport */
	public void m_9774_(double x, double y, double z, float yaw, float pitch) {
		f_9743_.m_7678_(x, y, z, yaw, pitch);
	}

	public void teleport(double x, double y, double z, float yaw, float pitch) {
		m_9774_(x, y, z, yaw, pitch);
	}

	/** send: the player's client gets the packet (the stand-in game handles what the mod sends: titles, a slot's stack). */
	public void m_9829_(net.minecraft.network.protocol.Packet<?> packet) {
		standin.StandInGame.packetToClient(f_9743_, packet);
	}

	public void send(net.minecraft.network.protocol.Packet<?> packet) {
		m_9829_(packet);
	}

	/** disconnect: the player is kicked (logs out and leaves the server) with the reason. */
	public void m_9942_(net.minecraft.network.chat.Component reason) {
		standin.StandInGame.disconnect(f_9743_, reason);
	}

	public void disconnect(net.minecraft.network.chat.Component reason) {
		m_9942_(reason);
	}
}
