// Stand-in for Forge: ClientChatReceivedEvent, posted when the client gets a chat message (it may change; cancel to hide it). System: a message from the server itself.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Forge's ChatType.Bound parameter is left out: the stand-ins lack that type and the mod does not use it. */
@Cancelable
public class ClientChatReceivedEvent extends Event {
	private static final UUID NIL_UUID = new UUID(0L, 0L);

	private Component message;
	private final UUID sender;

	public ClientChatReceivedEvent(Component message, UUID sender) {
		this.message = message;
		this.sender = sender;
	}

	public Component getMessage() {
		return message;
	}

	public void setMessage(Component message) {
		this.message = message;
	}

	/** The sender's UUID; the nil UUID for system messages. */
	public UUID getSender() {
		return sender;
	}

	public static class System extends ClientChatReceivedEvent {
		private final boolean overlay;

		public System(Component message, boolean overlay) {
			super(message, NIL_UUID);
			this.overlay = overlay;
		}

		/** Whether the message goes to the action bar above the hotbar. */
		public boolean isOverlay() {
			return overlay;
		}
	}
}
