// Stand-in for Forge: NetworkEvent, with the Context a SimpleChannel message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEvent extends Event {
	protected NetworkEvent() {
	}

	/**
	 * The direction the message came, its sender (the player for a server-bound message, null for a client-bound one)
	 * and the connection. enqueueWork runs the work at once, on the calling thread; a throwing task is logged and
	 * kept (see getFailure), as the game's task queue would.
	 */
	public static class Context {
		private static final Logger LOGGER = LoggerFactory.getLogger(Context.class);

		private final NetworkDirection direction;
		private final ServerPlayer sender;
		private final Connection connection;
		private boolean packetHandled;
		private Throwable failure;

		public Context(NetworkDirection direction, ServerPlayer sender, Connection connection) {
			this.direction = direction;
			this.sender = sender;
			this.connection = connection;
		}

		public NetworkDirection getDirection() {
			return direction;
		}

		public ServerPlayer getSender() {
			return sender;
		}

		public Connection getNetworkManager() {
			return connection;
		}

		public void setPacketHandled(boolean packetHandled) {
			this.packetHandled = packetHandled;
		}

		public CompletableFuture<Void> enqueueWork(Runnable runnable) {
			try {
				runnable.run();
				return CompletableFuture.completedFuture(null);
			} catch (Throwable t) {
				LOGGER.error("Error executing task on {} (enqueueWork)", direction.getReceptionSide(), t);
				if (failure == null)
					failure = t;
				return CompletableFuture.failedFuture(t);
			}
		}

		/** Stand-in: the first exception thrown by enqueued work, or null. */
		public Throwable getFailure() {
			return failure;
		}
	}
}
