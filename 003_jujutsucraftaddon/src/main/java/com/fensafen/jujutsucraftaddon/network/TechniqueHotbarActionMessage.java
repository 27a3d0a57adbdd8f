/*
 * Sends a short action string from a client to the server, where
 * TechniqueHotbarSystemManager.handleAction runs it for the sending player. Null strings and null
 * messages both become the empty string, so the handler always receives a non-null action.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarSystemManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class TechniqueHotbarActionMessage {
	private final String action;

	public TechniqueHotbarActionMessage(String action) {
		this.action = action == null ? "" : action;
	}

	public TechniqueHotbarActionMessage(FriendlyByteBuf buffer) {
		// The limit 96 is the same one used in encode; reading and writing with the same limit
		// keeps both ends in agreement.
		this(buffer.m_130136_(96));
	}

	public static void encode(TechniqueHotbarActionMessage message, FriendlyByteBuf buffer) {
		buffer.m_130072_(message == null ? "" : message.action, 96);
	}

	public static TechniqueHotbarActionMessage decode(FriendlyByteBuf buffer) {
		return new TechniqueHotbarActionMessage(buffer);
	}

	public static void handle(TechniqueHotbarActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer serverPlayer = context.getSender();
			// Without a sending player there is no one to act for, so the action is dropped.
			if (serverPlayer != null) {
				TechniqueHotbarSystemManager.handleAction(serverPlayer, message == null ? "" : message.action);
			}
		});
		context.setPacketHandled(true);
	}
}
