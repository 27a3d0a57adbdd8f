package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.TodoPointManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TodoPointActionMessage {
	public enum Action { SYNC, CAPTURE, SELECT, DELETE, REDIRECT }

	private final Action action;
	private final UUID pointId;
	private final String name;

	public TodoPointActionMessage(Action action, UUID pointId, String name) {
		this.action = action;
		this.pointId = pointId;
		// A null name is stored as empty so the encoder always has a string to write.
		this.name = name == null ? "" : name;
	}

	public TodoPointActionMessage(FriendlyByteBuf buffer) {
		int actionIndex = buffer.m_130242_();
		// An ordinal outside the enum range falls back to SYNC, so a malformed index only causes a
		// refresh; for example, index 7 with five actions becomes SYNC.
		this.action = actionIndex >= 0 && actionIndex < Action.values().length ? Action.values()[actionIndex] : Action.SYNC;
		// The boolean written by buffer says whether a UUID follows; without it the reader could
		// not tell an absent id from the next field.
		this.pointId = buffer.readBoolean() ? buffer.m_130259_() : null;
		this.name = buffer.m_130136_(24);
	}

	public static void buffer(TodoPointActionMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.action.ordinal());
		buffer.writeBoolean(message.pointId != null);
		if (message.pointId != null)
			buffer.m_130077_(message.pointId);
		buffer.m_130072_(message.name, 24);
	}

	public static void handler(TodoPointActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// Messages without a sending player are dropped, and no sync is sent for them.
			ServerPlayer player = context.getSender();
			if (player == null)
				return;
			switch (message.action) {
				case CAPTURE -> TodoPointManager.capture(player, message.name);
				case SELECT -> TodoPointManager.select(player, message.pointId);
				case DELETE -> TodoPointManager.delete(player, message.pointId);
				case REDIRECT -> TodoPointManager.redirect(player, message.pointId);
				case SYNC -> {
				}
			}
			// This runs after every action, SYNC included, so the client's list is replaced with
			// the server's current state.
			TodoPointSyncMessage.send(player);
		});
		context.setPacketHandled(true);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		try {
			// A registration error is logged and not rethrown, so setup goes on without this
			// message.
			JujutsucraftaddonMod.addNetworkMessage(TodoPointActionMessage.class, TodoPointActionMessage::buffer,
					TodoPointActionMessage::new, TodoPointActionMessage::handler);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR: TodoPointActionMessage registration failed", throwable);
		}
	}
}
