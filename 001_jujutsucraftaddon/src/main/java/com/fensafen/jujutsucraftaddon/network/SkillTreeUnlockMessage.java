/*
 * Carries a skill-tree node id of up to 64 characters from a client to the server. The handler
 * only looks up the sending player and returns; no node state or ability is changed.
 */
package com.fensafen.jujutsucraftaddon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SkillTreeUnlockMessage {

    private final String nodeId;

    public SkillTreeUnlockMessage(String nodeId) {
        this.nodeId = nodeId;
    }

    public static void encode(SkillTreeUnlockMessage message, FriendlyByteBuf buffer) {
        // Must match the 64 limit in decode.
        buffer.m_130072_(message.nodeId, 64);
    }

    public static SkillTreeUnlockMessage decode(FriendlyByteBuf buffer) {
        return new SkillTreeUnlockMessage(buffer.m_130136_(64));
    }

    public static void handle(SkillTreeUnlockMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender means the packet did not come from a server-side player.
            if (player == null) return;

            // Unlocking does nothing here: no node state is saved and no abilities are changed.
        });
        context.setPacketHandled(true);
    }

}
