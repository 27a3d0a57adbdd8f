/*
 * Answers a client's request for the server configuration: operators get a snapshot of
 * ServerConfigRegistry, refreshed from the current GameRules, sent back only to them as a
 * ServerConfigSyncMessage.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ServerConfigRequestMessage {

    public static void encode(ServerConfigRequestMessage msg, FriendlyByteBuf buf) {
        // No payload — the request itself is the signal
    }

    public static ServerConfigRequestMessage decode(FriendlyByteBuf buf) {
        // The message has no fields, so one decoded message is the same as any other; the handler
        // only uses who sent it.
        return new ServerConfigRequestMessage();
    }

    public static void handle(ServerConfigRequestMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The sender is null when the packet came from no player connection, so the request is
            // dropped.
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Only operators (permission level 2) may read the server config.
            if (!player.m_20310_(2)) {
                JujutsucraftaddonMod.LOGGER.warn(
                    "[JJKUR] Non-OP player {} requested server config",
                    player.m_7755_().getString());
                return;
            }

            // Mirror the current GameRules into the registry, then reply with one
            // snapshot (ServerConfigRegistry.getAll).
            ServerConfigRegistry.syncFromGameRules();
            // syncFromGameRules runs first so getAll reports live GameRules values rather than
            // older registry entries.
            ServerConfigSyncMessage syncMsg = new ServerConfigSyncMessage(ServerConfigRegistry.getAll());
            JujutsucraftaddonMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> player), syncMsg);
        });
        ctx.get().setPacketHandled(true);
    }
}
