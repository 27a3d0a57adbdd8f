/*
 * Keeps per-thread state for one visual pass of a player. enter stores the player and, once the
 * cnt1 counter reaches 9, a map from entity id to a health sum for living entities within 24
 * blocks. wasDamaged compares against that map, and clear must follow each pass to drop both
 * values from the thread.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Binds one visual pass of a player to a health snapshot of nearby entities, so it can tell which of them took damage. */
public final class UroSkyVisualScope {
    private static final ThreadLocal<ServerPlayer> ACTIVE = new ThreadLocal<>();
    private static final ThreadLocal<Map<Integer, Float>> HEALTH_BEFORE = new ThreadLocal<>();

    private UroSkyVisualScope() {}

    public static void enter(ServerPlayer player) {
        ACTIVE.set(player);
        // Below 9, an empty snapshot is stored, so wasDamaged is false for every target.
        if (player.getPersistentData().m_128459_("cnt1") < 9D) {
            HEALTH_BEFORE.set(Map.of());
            return;
        }
        Map<Integer, Float> health = new HashMap<>();
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(24D), candidate -> candidate != player)) {
            // The same sum of m_21223_ and m_6103_ is recomputed in wasDamaged, so only a drop in
            // the total counts.
            health.put(target.m_19879_(), target.m_21223_() + target.m_6103_());
        }
        HEALTH_BEFORE.set(health);
    }

    public static void clear() { ACTIVE.remove(); HEALTH_BEFORE.remove(); }
    public static boolean isCurrent(ServerPlayer player) { return ACTIVE.get() == player; }
    public static boolean active() { return ACTIVE.get() != null; }
    public static boolean wasDamaged(LivingEntity target) {
        Map<Integer, Float> before = HEALTH_BEFORE.get();
        Float previous = before == null ? null : before.get(target.m_19879_());
        // The 0.0001 margin ignores float rounding; an entity missing from the snapshot, such as
        // one that came into range after enter, counts as undamaged.
        return previous != null && previous > target.m_21223_() + target.m_6103_() + 0.0001F;
    }
}
