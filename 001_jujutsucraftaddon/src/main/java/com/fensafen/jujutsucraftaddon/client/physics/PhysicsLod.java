/*
 * Picks a detail level for simulating an entity, based on its distance from the active camera,
 * with thresholds read from GameChangeManager. FULL simulates every tick, HALF every other tick
 * chosen by the caller's phase, and FROZEN never.
 */
package com.fensafen.jujutsucraftaddon.client.physics;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PhysicsLod {

    private static final String FULL_DISTANCE_KEY = "admin_gojo.rig.physics_full_distance";
    private static final String HALF_DISTANCE_KEY = "admin_gojo.rig.physics_half_distance";

    public enum Level {
        FULL,
        HALF,
        FROZEN
    }

    private PhysicsLod() {
    }

    public static Level forEntity(Entity wearer) {
        Minecraft minecraft = Minecraft.m_91087_();
        // An entity equal to minecraft.f_91074_ is always FULL. So is any entity when the camera's
        // m_90593_() check fails.
        if (wearer == minecraft.f_91074_) return Level.FULL;

        Camera camera = minecraft.f_91063_.m_109153_();
        if (!camera.m_90593_()) return Level.FULL;

        double fullDistance = GameChangeManager.getValue(FULL_DISTANCE_KEY, 24.0D);
        // The half distance is raised to at least the full distance, so the HALF band is never
        // inverted.
        double halfDistance = Math.max(fullDistance, GameChangeManager.getValue(HALF_DISTANCE_KEY, 48.0D));
        double distanceSq = wearer.m_20238_(camera.m_90583_());
        // Distances are compared squared. With the defaults 24 and 48, a squared distance of 900
        // (30 blocks) is over 576 but within 2304, so it gives HALF.
        if (distanceSq <= fullDistance * fullDistance) return Level.FULL;
        if (distanceSq <= halfDistance * halfDistance) return Level.HALF;
        return Level.FROZEN;
    }

    public static boolean shouldSimulate(Entity wearer, int tickCount, int phase) {
        return switch (forEntity(wearer)) {
            case FULL -> true;
            // Phase 0 runs on even tick counts and phase 1 on odd ones, so two players at HALF
            // alternate.
            case HALF -> ((tickCount + phase) & 1) == 0;
            case FROZEN -> false;
        };
    }
}
