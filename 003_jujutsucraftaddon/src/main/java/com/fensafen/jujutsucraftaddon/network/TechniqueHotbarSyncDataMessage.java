/*
 * Mirrors hotbar state to the client as a CompoundTag, which handle stores through
 * TechniqueHotbarSystemManager.setClientCachedSnapshot on the game thread. Both constructors end
 * in the tag constructor, where a null tag becomes an empty one.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.hotbar.TechniqueHotbarSystemManager;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class TechniqueHotbarSyncDataMessage {
	private final CompoundTag data;

	public TechniqueHotbarSyncDataMessage(CompoundTag data) {
		this.data = data == null ? new CompoundTag() : data.m_6426_();
	}

	public TechniqueHotbarSyncDataMessage(FriendlyByteBuf buffer) {
		this(buffer.m_130260_());
	}

	public static void encode(TechniqueHotbarSyncDataMessage message, FriendlyByteBuf buffer) {
		// A null message is written as an empty tag, so the reader still finds a tag to decode.
		buffer.m_130079_(message == null ? new CompoundTag() : message.data);
	}

	public static TechniqueHotbarSyncDataMessage decode(FriendlyByteBuf buffer) {
		return new TechniqueHotbarSyncDataMessage(buffer);
	}

	public static void handle(TechniqueHotbarSyncDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> TechniqueHotbarSystemManager.setClientCachedSnapshot(message == null ? new CompoundTag() : message.data));
		context.setPacketHandled(true);
	}
}
