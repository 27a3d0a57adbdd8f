/*
 * Empty client-to-server request; the server answers a sender with permission level 2 or higher by
 * sending the full registry contents back to that player only, and logs and ignores anyone else.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client → Server: request to open server config GUI.
 * Server check permission (OP only) then send ServerConfigSyncMessage.
 */
public class ServerConfigRequestMessage {

    /**
     * The message has no fields, so nothing is written and decode just builds a new instance.
     */
    public static void encode(ServerConfigRequestMessage msg, FriendlyByteBuf buf) {
        // no data
    }

    public static ServerConfigRequestMessage decode(FriendlyByteBuf buf) {
        return new ServerConfigRequestMessage();
    }

    public static void handle(ServerConfigRequestMessage msg,
                               Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Permission check OP level 2+
            if (!player.m_20310_(2)) {
                // A rejected sender only gets a server log line; no reply packet or chat message
                // is sent.
                JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Non-OP player {} requested server config", player.m_7755_().getString());
                return;
            }

            // Send server config data to client
            ServerConfigSyncMessage syncMsg = new ServerConfigSyncMessage(
                    ServerConfigRegistry.getAll()
            );
            // The reply goes only to the requesting player, not to every connected client.
            JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), syncMsg);
        });
        ctx.get().setPacketHandled(true);
    }
}
