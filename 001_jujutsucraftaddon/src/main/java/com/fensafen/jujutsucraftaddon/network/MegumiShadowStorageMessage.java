package com.fensafen.jujutsucraftaddon.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MegumiShadowStorageMessage {
	private final CompoundTag storageData;

	public MegumiShadowStorageMessage(CompoundTag storageData) {
		this.storageData = storageData;
	}

	// For encoding
	public static void encode(MegumiShadowStorageMessage message, FriendlyByteBuf buffer) {
		buffer.m_130079_(message.storageData);
	}

	// For decoding
	public static MegumiShadowStorageMessage decode(FriendlyByteBuf buffer) {
		// Bound the payload before reading NBT; legit shadow-storage NBT is small, so 64 KB is generous.
		if (buffer.readableBytes() > 65536) return new MegumiShadowStorageMessage(null);
		try {
			return new MegumiShadowStorageMessage(buffer.m_130260_());
		} catch (Exception e) {
			return new MegumiShadowStorageMessage(new CompoundTag());
		}
	}

	// For handling on receiving side
	public static void handle(MegumiShadowStorageMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) return;

			// Reject oversized data.
			if (message.storageData == null || message.storageData.toString().length() > 65536) return;

			// The server's shadow storage stands, whatever the client sent: only the storage menu
			// writes it, when it closes on the server.
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
				// Sync back to client
				variables.syncPlayerVariables(player);
			});
		});
		context.setPacketHandled(true);
	}
}
