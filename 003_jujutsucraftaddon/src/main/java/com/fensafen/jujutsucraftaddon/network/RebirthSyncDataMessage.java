/*
 * Carries a CompoundTag snapshot across the network and, on the receiving client, stores it as the
 * client cache in RebirthSystemManager. decode builds the message from a buffer, encode writes the
 * tag back, and handle applies it on the game thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.rebirth.RebirthSystemManager;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class RebirthSyncDataMessage {
	private final CompoundTag data;

	public RebirthSyncDataMessage(FriendlyByteBuf buffer) {
		this.data = buffer.m_130260_();
	}

	public RebirthSyncDataMessage(CompoundTag data) {
		// A null argument becomes an empty tag.
		this.data = data == null ? new CompoundTag() : data.m_6426_();
	}

	public static void encode(RebirthSyncDataMessage message, FriendlyByteBuf buffer) {
		// Both a null message and a null tag are written as an empty tag, so the reader always
		// finds a tag to decode.
		buffer.m_130079_(message == null || message.data == null ? new CompoundTag() : message.data);
	}

	public static RebirthSyncDataMessage decode(FriendlyByteBuf buffer) {
		return new RebirthSyncDataMessage(buffer);
	}

	public static void handle(RebirthSyncDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			// The snapshot is stored only when this packet was received on the client; on any
			// other side the queued work does nothing.
			if (!context.getDirection().getReceptionSide().isClient())
				return;
			RebirthSystemManager.setClientCachedSnapshot(message == null ? new CompoundTag() : message.data);
		});
		context.setPacketHandled(true);
	}
}
