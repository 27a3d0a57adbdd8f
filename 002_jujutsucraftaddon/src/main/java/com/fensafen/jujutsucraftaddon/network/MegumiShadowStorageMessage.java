/*
 * Client-to-server message that carries a compound tag of shadow storage data. The handler never
 * reads that tag. It re-sends the server's player variables to the sender, so the client's copy is
 * replaced by the server's.
 */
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

    /**
     * Writes the tag to the buffer. decode reads it back with the matching call, so the two must
     * stay paired.
     */
    public static void encode(MegumiShadowStorageMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.storageData);
    }

    public static MegumiShadowStorageMessage decode(FriendlyByteBuf buffer) {
        return new MegumiShadowStorageMessage(buffer.m_130260_());
    }

    public static void handle(MegumiShadowStorageMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // No sender means there is no player to sync, and the packet is dropped.
            if (player == null) return;

            // The server's shadow storage stands, whatever the client sent: only the storage menu
            // writes it, when it closes on the server. The client is sent it back.
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(
                    playerVariables -> {
                        playerVariables.syncPlayerVariables(player);
                    }
            );
        });
        context.setPacketHandled(true);
    }
}
