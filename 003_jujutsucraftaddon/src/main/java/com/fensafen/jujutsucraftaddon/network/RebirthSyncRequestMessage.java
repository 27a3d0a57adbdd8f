/*
 * Asks the server to resend the sender's rebirth state. encode and decode are empty counterparts,
 * so every request decodes to a fresh object and only its arrival matters.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.rebirth.RebirthSystemManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request for the sender's rebirth snapshot. It carries no data; the answer
 * goes back through RebirthSystemManager.syncToClient.
 */
public class RebirthSyncRequestMessage {
	public RebirthSyncRequestMessage() {
	}

	public static void encode(RebirthSyncRequestMessage message, FriendlyByteBuf buffer) {
	}

	public static RebirthSyncRequestMessage decode(FriendlyByteBuf buffer) {
		return new RebirthSyncRequestMessage();
	}

	public static void handle(RebirthSyncRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The sync runs on the main server thread. A null sender, as when the message arrives on
		// the client, means no sync.
		context.enqueueWork(() -> {
			ServerPlayer serverPlayer = context.getSender();
			if (serverPlayer != null) {
				RebirthSystemManager.syncToClient(serverPlayer);
			}
		});
		context.setPacketHandled(true);
	}
}
