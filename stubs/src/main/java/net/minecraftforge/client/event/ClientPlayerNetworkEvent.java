// Stand-in for Forge: ClientPlayerNetworkEvent, posted when the client's player logs in to a server (LoggingIn) or out of it (LoggingOut).
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

/** Forge's MultiPlayerGameMode parameter is left out: the stand-ins lack that type and the mod does not use it. */
public abstract class ClientPlayerNetworkEvent extends Event {
	private final LocalPlayer player;
	private final Connection connection;

	protected ClientPlayerNetworkEvent(LocalPlayer player, Connection connection) {
		this.player = player;
		this.connection = connection;
	}

	public LocalPlayer getPlayer() {
		return player;
	}

	public Connection getConnection() {
		return connection;
	}

	public static class LoggingIn extends ClientPlayerNetworkEvent {
		public LoggingIn(LocalPlayer player, Connection connection) {
			super(player, connection);
		}
	}

	/** The player and connection may be null (e.g. when a login failed). */
	public static class LoggingOut extends ClientPlayerNetworkEvent {
		public LoggingOut(LocalPlayer player, Connection connection) {
			super(player, connection);
		}
	}
}
