/*
 * Fires a one-shot area sword attack around the player. A counter in the player's persistent data
 * gates it. tryUse plays a sound and spawns aura particles, then damages every living entity other
 * than the player within a 40-block sphere and starts KusakabeSlashesProcedure on each one. It
 * then starts more slashes at 18 points in a ring around the player. The method only ever raises
 * the counter back to COOLDOWN and never lowers it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SwordMasterEveningMoonProcedure {
    /**
     * Value stored under jjku_sm_moon_cd after each use; any stored value above zero blocks the
     * next use.
     */
    private static final int COOLDOWN = 1000;
    private static final double RADIUS = 40;
    private static final float DAMAGE = 70f;

    public static boolean tryUse(Player player) {
        if (player == null) return false;
        if (player.m_9236_().f_46443_) return false;
        // A missing key reads as 0, so a player who has never used the ability can fire it.
        if (player.getPersistentData().m_128451_("jjku_sm_moon_cd") > 0) return false;

        Vec3 center = player.m_20182_();

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.3f, 0.75f);
        if (player.m_9236_() instanceof ServerLevel sl) {
            // Evening sky aura
            sl.m_8767_(ParticleTypes.f_123766_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 40, 3.0, 0.6, 3.0, 0.0);
            sl.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 60, 4.0, 1.0, 4.0, 0.08);
        }

        // The box only narrows the search to an 80-block cube; the filter below trims it to a
        // sphere by comparing squared distance with RADIUS squared (1600).
        AABB box = new AABB(center.f_82479_ - RADIUS, center.f_82480_ - RADIUS, center.f_82481_ - RADIUS, center.f_82479_ + RADIUS, center.f_82480_ + RADIUS,
                center.f_82481_ + RADIUS);
        for (Entity e : player.m_9236_().m_6249_(player, box, ex ->
                ex instanceof LivingEntity le && le.m_6084_() && ex != player && ex.m_20280_(player) <= RADIUS * RADIUS)) {
            LivingEntity le = (LivingEntity) e;
            le.m_6469_(player.m_9236_().m_269111_().m_269075_(player), DAMAGE);

            // Each target gets a slash one block above its feet, as well as the direct hit.
            KusakabeSlashesProcedure.execute(player.m_9236_(), le.m_20185_(), le.m_20186_() + 1.0, le.m_20189_(), player);
            if (player.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123766_, le.m_20185_(), le.m_20186_() + 1.0, le.m_20189_(), 4, 0.3, 0.3, 0.3, 0.0);
            }
        }

        if (player.m_9236_() instanceof ServerLevel sl) {
            for (int i = 0; i < 18; i++) {
                // Points are 20 degrees apart; with i % 3 the radius cycles through 4, 6 and 8, so
                // i = 4 gives r = 6 at 80 degrees.
                double ang = Math.PI * 2 * (i / 18.0);
                double r = 4.0 + (i % 3) * 2.0;
                double px = center.f_82479_ + Math.cos(ang) * r;
                double pz = center.f_82481_ + Math.sin(ang) * r;
                KusakabeSlashesProcedure.execute(player.m_9236_(), px, center.f_82480_ + 1.0, pz, player);
                sl.m_8767_(ParticleTypes.f_123797_, px, center.f_82480_ + 1.0, pz, 3, 0.2, 0.2, 0.2, 0.02);
            }
        }

        // The cooldown is set only after all effects, so each early return above leaves it
        // untouched.
        player.getPersistentData().m_128405_("jjku_sm_moon_cd", COOLDOWN);
        return true;
    }
}
