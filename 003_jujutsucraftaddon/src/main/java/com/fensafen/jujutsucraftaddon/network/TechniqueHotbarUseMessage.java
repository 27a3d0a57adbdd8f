/*
 * Reports a hotbar key use from a client to the server as three ints (slot, type and pressed time
 * in ms) and, when a sending player is known, forwards them to
 * TechniqueHotbarSystemManager.handleUse. encode and the buffer constructor must keep the same
 * order: slot, type, pressedms.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarSystemManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class TechniqueHotbarUseMessage {
	private final int slot;
	private final int type;
	private final int pressedms;

	public TechniqueHotbarUseMessage(int slot, int type, int pressedms) {
		this.slot = slot;
		this.type = type;
		this.pressedms = pressedms;
	}

	public TechniqueHotbarUseMessage(FriendlyByteBuf buffer) {
		this(buffer.readInt(), buffer.readInt(), buffer.readInt());
	}

	public static void encode(TechniqueHotbarUseMessage message, FriendlyByteBuf buffer) {
		// For a null message the fields are written as slot -1, type 0 and pressedms 0, so the
		// packet keeps its three-int layout.
		buffer.writeInt(message == null ? -1 : message.slot);
		buffer.writeInt(message == null ? 0 : message.type);
		buffer.writeInt(message == null ? 0 : message.pressedms);
	}

	public static TechniqueHotbarUseMessage decode(FriendlyByteBuf buffer) {
		return new TechniqueHotbarUseMessage(buffer);
	}

	public static void handle(TechniqueHotbarUseMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer serverPlayer = context.getSender();
			// Both a sender and a message are required; otherwise the use is ignored.
			if (serverPlayer != null && message != null) {
				TechniqueHotbarSystemManager.handleUse(serverPlayer, message.slot, message.type, message.pressedms);
			}
		});
		context.setPacketHandled(true);
	}
}
