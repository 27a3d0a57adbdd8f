/*
 * Lets a client trigger a revamp sync. Nothing is encoded or decoded, so the message is only a
 * signal, and handle replies only to the player who sent it.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request for the sender's revamp snapshot. It carries no data; the answer
 * goes back through RevampSystemManager.syncToClient.
 */
public class RevampSyncRequestMessage {
	public RevampSyncRequestMessage() {
	}

	public static void encode(RevampSyncRequestMessage message, FriendlyByteBuf buffer) {
	}

	public static RevampSyncRequestMessage decode(FriendlyByteBuf buffer) {
		return new RevampSyncRequestMessage();
	}

	public static void handle(RevampSyncRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// enqueueWork moves the reply onto the server thread; without a sending player, nothing is
		// synced.
		context.enqueueWork(() -> {
			ServerPlayer serverPlayer = context.getSender();
			if (serverPlayer != null) {
				RevampSystemManager.syncToClient(serverPlayer);
			}
		});
		context.setPacketHandled(true);
	}
}
