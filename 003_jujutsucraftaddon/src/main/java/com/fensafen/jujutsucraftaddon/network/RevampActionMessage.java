package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server menu action, named by a string such as "domain_mode" or "utility_fog".
 */
public class RevampActionMessage {
	private final String action;

	public RevampActionMessage(String action) {
		// A null action becomes an empty string, which handleAction ignores.
		this.action = action == null ? "" : action;
	}

	public RevampActionMessage(FriendlyByteBuf buffer) {
		// Reading and writing use the same 96 limit.
		this(buffer.m_130136_(96));
	}

	public static void encode(RevampActionMessage message, FriendlyByteBuf buffer) {
		buffer.m_130072_(message == null ? "" : message.action, 96);
	}

	public static RevampActionMessage decode(FriendlyByteBuf buffer) {
		return new RevampActionMessage(buffer);
	}

	public static void handle(RevampActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer serverPlayer = context.getSender();
			if (serverPlayer != null) {
				RevampSystemManager.handleAction(serverPlayer, message == null ? "" : message.action);
			}
		});
		context.setPacketHandled(true);
	}
}
