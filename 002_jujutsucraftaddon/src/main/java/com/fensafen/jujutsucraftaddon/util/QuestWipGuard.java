package com.fensafen.jujutsucraftaddon.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Marks quests as work in progress and tells the player so via the action bar.
 */
public final class QuestWipGuard {

    /** Set to {@code true} while quests are under construction. */
    public static final boolean ENABLED = true;

    private static final Component WIP_MSG = Component.m_237113_(
            "[WIP] This quest is under construction and will return in a future update."
    ).m_130940_(ChatFormatting.GOLD);

    private QuestWipGuard() {}

    /** Sends WIP to action-bar on any player Entity, always returns true. */
    public static boolean blocked(Entity entity) {
        // A ServerPlayer always gets the message. Any other Player gets it only when its level's
        // m_5776_() is false.
        if (entity instanceof ServerPlayer sp) {
            sp.m_5661_(WIP_MSG, true);
        } else if (entity instanceof Player p && !p.m_9236_().m_5776_()) {
            p.m_5661_(WIP_MSG, true);
        }
        // Always true, even for null or non-player entities, so callers can return on it
        // unconditionally.
        return true;
    }

    /** Sends WIP to action-bar directly on a player. */
    public static boolean blocked(net.minecraft.world.entity.player.Player player) {
        // The cast picks the Entity overload and avoids calling this method again.
        return blocked((Entity) player);
    }
}
