/*
 * Sends a CompoundTag snapshot to the other side, where handle queues it onto the game thread and
 * passes it to RevampSystemManager.setClientCachedSnapshot. The buffer constructor routes through
 * the tag constructor, so a null tag read from the buffer is replaced by an empty one.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class RevampSyncDataMessage {
	private final CompoundTag data;

	public RevampSyncDataMessage(CompoundTag data) {
		this.data = data == null ? new CompoundTag() : data.m_6426_();
	}

	public RevampSyncDataMessage(FriendlyByteBuf buffer) {
		this(buffer.m_130260_());
	}

	public static void encode(RevampSyncDataMessage message, FriendlyByteBuf buffer) {
		buffer.m_130079_(message == null ? new CompoundTag() : message.data);
	}

	public static RevampSyncDataMessage decode(FriendlyByteBuf buffer) {
		return new RevampSyncDataMessage(buffer);
	}

	public static void handle(RevampSyncDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// A null message stores an empty tag rather than skipping the update.
		context.enqueueWork(() -> RevampSystemManager.setClientCachedSnapshot(message == null ? new CompoundTag() : message.data));
		context.setPacketHandled(true);
	}
}
