package com.fensafen.jujutsucraftaddon.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Gate for quests under rework: {@link #blocked(net.minecraft.world.entity.Entity)} shows the
 * player a WIP message and reports the quest as blocked.
 */
public final class QuestWipGuard {

    private QuestWipGuard() {}

    /** When {@code false}, {@code blocked} never blocks. */
    public static final boolean ENABLED = true;

    /** IDs of quests whose handlers have been reworked. */
    public static final Set<Integer> REWORKED = new HashSet<>();

    /** Whether the given quest id is listed in {@link #REWORKED}. */
    public static boolean isReworked(int questId) {
        return REWORKED.contains(questId);
    }

    /** Master flag for the Yuji Hunt progression path; gates its quest HUD. */
    public static volatile boolean YUJI_QUEST_LIVE = true;

    /**
     * Built once and reused for every blocked call.
     */
    private static final net.minecraft.network.chat.Component WIP_MSG =
        net.minecraft.network.chat.Component.m_237113_(
            "[WIP] This quest is under construction and will return in a future update.")
        .m_130940_(net.minecraft.ChatFormatting.GOLD);

    /**
     * Sends the WIP message to a player (server side only).
     * @return {@code true} if blocked (caller must return immediately).
     */
    public static boolean blocked(net.minecraft.world.entity.Entity entity) {
        // With ENABLED true, every call reports blocked. REWORKED is not consulted here.
        if (!ENABLED) return false;
        if (entity instanceof net.minecraft.server.level.ServerPlayer sp) {
            sp.m_5661_(WIP_MSG, true);
        } else if (entity instanceof net.minecraft.world.entity.player.Player p) {
            // On the client side the player gets no message, but the quest still counts as
            // blocked.
            if (p.m_9236_().m_5776_()) return true;
            p.m_5661_(WIP_MSG, true);
        }
        // Entities that are not players are also reported as blocked, with no message sent.
        return true;
    }

    /** Player overload of {@link #blocked(net.minecraft.world.entity.Entity)}. */
    public static boolean blocked(net.minecraft.world.entity.player.Player player) {
        return blocked((net.minecraft.world.entity.Entity) player);
    }
}
