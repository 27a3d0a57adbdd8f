/*
 * Both ends agree on an empty body: encode writes nothing and decode always builds a new message.
 * handle queues the reply for the server thread and sends the snapshot only to the player who
 * asked.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarSystemManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request for the sender's technique hotbar snapshot. It carries no data; the
 * answer goes back through TechniqueHotbarSystemManager.syncToClient.
 */
public class TechniqueHotbarSyncRequestMessage {
	public TechniqueHotbarSyncRequestMessage() {
	}

	public static void encode(TechniqueHotbarSyncRequestMessage message, FriendlyByteBuf buffer) {
	}

	public static TechniqueHotbarSyncRequestMessage decode(FriendlyByteBuf buffer) {
		return new TechniqueHotbarSyncRequestMessage();
	}

	public static void handle(TechniqueHotbarSyncRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// getSender is null when the message did not arrive from a client player, and then
			// nothing is sent.
			ServerPlayer serverPlayer = context.getSender();
			if (serverPlayer != null) {
				TechniqueHotbarSystemManager.syncToClient(serverPlayer);
			}
		});
		// The packet is marked handled at once, before the queued work has run.
		context.setPacketHandled(true);
	}
}
