/*
 * Runs each tick while skill is 3810 and the count is at most 10. It remembers where the dash
 * began for each player, holds the player still before count 5, and then rescales the native
 * velocity against the remaining range and against blocks found by three rays. Start positions
 * live in a shared static map that is cleared when the dash ends, or by clear, clearAll and prune.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Caps the native dash of skill 3810 to the configured range and stops it short of blocks. */
public final class UroThinIceMotion {
    private static final Map<UUID, Vec3> START = new HashMap<>();

    private UroThinIceMotion() {}

    public static void tick(ServerPlayer player, double count) {
        UUID id = player.m_20148_();
        // Dropping the start here makes the next dash measure from its own origin.
        if (count > 10D || player.getPersistentData().m_128459_("skill") != 3810D) {
            START.remove(id); return;
        }
        // The first tick records the origin; later ticks measure straight-line distance from it,
        // not the path length.
        Vec3 start = START.computeIfAbsent(id, ignored -> player.m_20182_());
        if (count < 5D) { stopDash(player); return; }
        double range = GameChangeManager.getValue("uro.tib.dash_range",
                ValueRegistry.find("uro.tib.dash_range").def());
        double travelled = player.m_20182_().m_82554_(start);
        double remaining = Math.max(0D, range - travelled);
        Vec3 nativeVelocity = player.m_20184_();
        // Sneaking cancels the dash; a near-zero velocity also stops it, since it has no usable
        // direction to normalize.
        if (player.m_6144_() || remaining <= 1.0E-5D || nativeVelocity.m_82556_() < 1.0E-8D) {
            stopDash(player); return;
        }
        Vec3 normal = nativeVelocity.m_82541_();
        double desired = nativeVelocity.m_82553_();
        // obstacle starts as the unobstructed step length and can only shrink in the loop below.
        double obstacle = Math.min(desired, remaining);
        Vec3 delta = normal.m_82490_(obstacle);
        // Probe at feet, waist and head height for blocks along the step
        for (double offset : new double[]{0.1D, player.m_20206_() * 0.5D, player.m_20206_() - 0.1D}) {
            Vec3 ray = player.m_20182_().m_82520_(0D, offset, 0D);
            BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(ray, ray.m_82549_(delta),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Half the player's width is subtracted so the body, not its centre, stops short:
                // a hit 1.5 away with width 0.6 allows 1.2.
                obstacle = Math.min(obstacle, Math.max(0D, ray.m_82554_(hit.m_82450_()) - player.m_20205_() * 0.5D));
            }
        }
        double bounded = UroSkySceneMath.boundedDash(travelled, range, desired, obstacle);
        // Keeps the native direction and replaces only the speed.
        player.m_20256_(normal.m_82490_(bounded));
        player.f_19864_ = true;
    }

    private static void stopDash(ServerPlayer player) {
        player.m_20256_(Vec3.f_82478_); player.f_19864_ = true;
    }

    public static void clear(ServerPlayer player) { START.remove(player.m_20148_()); }
    public static void clearAll() { START.clear(); }
    /**
     * Drops starts for players in this level who are no longer on skill 3810; players who left the
     * level are removed only by clear or clearAll.
     */
    public static void prune(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_())
            if (player.getPersistentData().m_128459_("skill") != 3810D) clear(player);
    }
}
