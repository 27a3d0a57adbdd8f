/*
 * Tells whether an entity is a player in a given game mode. Server players read their own
 * game-mode manager. On the client, only the local player is checked, through its entry in the
 * connection's player list. Every other case, including null arguments, gives false.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

public final class ClientGameModeHelper {
    private ClientGameModeHelper() {
    }

    public static boolean isGameMode(Entity entity, GameType gameType) {
        if (entity == null || gameType == null) {
            return false;
        }
        if (entity instanceof ServerPlayer serverPlayer) {
            return serverPlayer.f_8941_.m_9290_() == gameType;
        }
        // A non-player entity in a server-side level has no game mode to read, so it returns
        // false.
        if (!entity.m_9236_().m_5776_()) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = minecraft != null ? minecraft.m_91403_() : null;
        if (connection != null && entity instanceof LocalPlayer player) {
            // The player-list entry is looked up by the local player's profile UUID; with no
            // entry, the result is false.
            PlayerInfo playerInfo = connection.m_104949_(player.m_36316_().getId());
            return playerInfo != null && playerInfo.m_105325_() == gameType;
        }
        return false;
    }
}
