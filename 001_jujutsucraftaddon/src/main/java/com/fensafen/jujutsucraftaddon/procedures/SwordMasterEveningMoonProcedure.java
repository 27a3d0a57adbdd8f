/*
 * Performs a charged area attack around a player. The charge is clamped, a stored cooldown is
 * checked, and radius and damage are scaled between their base and max constants. It plays a sound
 * and particles, damages each living entity other than the caster inside the sphere and calls
 * KusakabeSlashesProcedure on each one, then places a ring of slashes. Finally it stores the
 * cooldown and returns true.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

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
     * Written to the player's persistent data after each successful use; any positive stored value
     * makes tryUse return false.
     */
    private static final int COOLDOWN = 1000;
    private static final double BASE_RADIUS = 24.0;
    private static final double MAX_RADIUS = 52.0;
    private static final float BASE_DAMAGE = 38.0f;
    private static final float MAX_DAMAGE = 95.0f;

    /**
     * Uses a full charge, so the attack gets the maximum radius of 52 and damage of 95 before the
     * multiplier.
     */
    public static boolean tryUse(Player player) {
        return tryUse(player, 1.0);
    }

    public static boolean tryUse(Player player, double chargeRatio) {
        if (player == null) return false;
        if (player.m_9236_().f_46443_) return false;

        // Clamping keeps out-of-range charges from pushing the radius or damage past the
        // base-to-max range.
        chargeRatio = Math.max(0.0, Math.min(1.0, chargeRatio));

        if (player.getPersistentData().m_128451_("jjku_sm_moon_cd") > 0) return false;

        Vec3 center = player.m_20182_();
        // Linear interpolation: a charge of 0.5 gives 24 + 28 * 0.5 = 38 radius and 38 + 57 * 0.5
        // = 66.5 damage.
        double radius = BASE_RADIUS + (MAX_RADIUS - BASE_RADIUS) * chargeRatio;
        float damage = (float) (BASE_DAMAGE + (MAX_DAMAGE - BASE_DAMAGE) * chargeRatio);

        double makiMult = GameChangeManager.getDamageMult("maki_physical");
        // Only a positive multiplier other than 1.0 is applied; zero or negative values leave the
        // damage unchanged. For example, 66.5 with 1.5 becomes 99.75.
        if (makiMult > 0 && makiMult != 1.0) {
            damage = (float) (damage * makiMult);
        }

        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS,
                (float) (1.0 + 0.4F * chargeRatio),
                (float) (0.85F - 0.2F * chargeRatio));

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123766_,
                    center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                    24 + (int) Math.round(28 * chargeRatio),
                    1.8 + radius * 0.08, 0.6, 1.8 + radius * 0.08, 0.0);
            serverLevel.m_8767_(ParticleTypes.f_123797_,
                    center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                    34 + (int) Math.round(52 * chargeRatio),
                    2.5 + radius * 0.08, 1.0, 2.5 + radius * 0.08, 0.08);
        }

        // The cube only narrows the search; the squared-distance check in the filter trims the
        // result to a sphere without a square root.
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        // Living entities other than the caster within the spherical radius
        List<Entity> targets = player.m_9236_().m_6249_(player, box,
                e -> e instanceof LivingEntity living && living.m_6084_()
                        && e != player && e.m_20280_(player) <= radius * radius);

        for (Entity entity : targets) {
            LivingEntity living = (LivingEntity) entity;
            // Every target takes the same damage, whatever its distance inside the radius.
            living.m_6469_(player.m_9236_().m_269111_().m_269075_(player), damage);
            KusakabeSlashesProcedure.execute(player.m_9236_(),
                    living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(), player);
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123766_,
                        living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(),
                        4, 0.3, 0.3, 0.3, 0.0);
            }
        }

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Cut count goes from 12 at zero charge to 24 at full charge.
            int ringCuts = 12 + (int) Math.round(12 * chargeRatio);
            for (int i = 0; i < ringCuts; i++) {
                double ang = 6.283185307179586 * ((double) i / ringCuts);
                // The ring radius cycles through three offsets; at radius 52, i values 0, 1 and 2
                // give 6.6, 8.6 and 10.6.
                double r = 4.0 + (i % 3) * 2.0 + radius * 0.05;
                double px = center.f_82479_ + Math.cos(ang) * r;
                double pz = center.f_82481_ + Math.sin(ang) * r;
                KusakabeSlashesProcedure.execute(player.m_9236_(), px, center.f_82480_ + 1.0, pz, player);
                serverLevel.m_8767_(ParticleTypes.f_123797_,
                        px, center.f_82480_ + 1.0, pz, 3, 0.2, 0.2, 0.2, 0.02);
            }
        }

        // The cooldown is set even when no target was hit.
        player.getPersistentData().m_128405_("jjku_sm_moon_cd", COOLDOWN);
        return true;
    }
}
