/*
 * Makes a ring-shaped shockwave around the player that damages and knocks back every living entity
 * nearby. Three particle rings are scheduled at ticks 0, 2 and 4, each wider than the last, and a
 * sound plays at once. At tick 5 a single task finds targets in a box reaching RANGE blocks out
 * and hits each one. Each hit uses config-scaled damage, a push away from the player that weakens
 * with distance, and a timed effect. Every delayed task first checks that the player is still
 * alive.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Megumi Shadow Knockback — AoE burst that staggers and knocks back all
 * surrounding entities.
 * Plays an expanding ring of particles and plays a sound, then hits with knockback.
 */
public class MegumiShadowKnockbackProcedure {

    /**
     * Grows the bounding box on each side, so targets near the box corners can be farther away
     * than RANGE.
     */
    private static final double RANGE = 5.0;
    private static final float DAMAGE = 8f;
    /**
     * Horizontal push at zero distance, before the falloff and the floor below.
     */
    private static final double KNOCKBACK_STRENGTH = 1.8;

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level))
            return;

        // Expanding ring particle pulses (3 pulses, each one larger)
        for (int ring = 0; ring < 3; ring++) {
            // The delays are 0, 2 and 4 ticks, and the radii are 1.0, 2.5 and 4.0 blocks.
            final int delay = ring * 2;
            final double radius = 1.0 + ring * 1.5;
            JujutsucraftaddonMod.queueServerWork(delay, () -> {
                if (!player.m_6084_())
                    return;
                // 24 points per ring at 15° steps, centered on where the player stands when the
                // task runs, so the rings follow a moving player.
                for (int angle = 0; angle < 360; angle += 15) {
                    double rad = Math.toRadians(angle);
                    double px = player.m_20185_() + Math.cos(rad) * radius;
                    double pz = player.m_20189_() + Math.sin(rad) * radius;
                    level.m_8767_(ParticleTypes.f_123762_,
                            px, player.m_20186_() + 0.1, pz, 1, 0.05, 0.2, 0.05, 0.0);
                    level.m_8767_(ParticleTypes.f_123746_,
                            px, player.m_20186_() + 0.3, pz, 1, 0.05, 0.15, 0.05, 0.02);
                }
            });
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215781_, SoundSource.PLAYERS, 1.0f, 0.9f);

        // Actual knockback after ring expansion
        JujutsucraftaddonMod.queueServerWork(5, () -> {
            // Runs at tick 5, just after the last ring at tick 4; if the player has died by then,
            // nothing is hit.
            if (!player.m_6084_())
                return;

            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(RANGE),
                    e -> e != player && e.m_6084_());

            for (LivingEntity target : targets) {
                // Unit vector from the player to the target; if the two overlap, it points along
                // +x to avoid normalizing a zero vector.
                Vec3 dir = target.m_20182_().m_82546_(player.m_20182_());
                double dist = dir.m_82553_();
                if (dist < 0.001)
                    dir = new Vec3(1, 0, 0);
                else
                    dir = dir.m_82541_();

                float _sk_dmg = DAMAGE;
                double _sk_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
                // Same multiplier rule as the other shadow attacks: 0.5 gives 4 damage, while 0 or
                // a negative value keeps 8.
                if (_sk_mult > 0 && _sk_mult != 1.0) _sk_dmg = (float) (_sk_dmg * _sk_mult);

                // Reset invulnerability to allow hit
                target.f_19802_ = 0;
                // Clearing invulnerability first means the hit lands even if the target was
                // damaged a moment ago.
                target.m_6469_(player.m_269291_().m_269075_(player), _sk_dmg);

                // Knockback force — strong horizontal + upward lift
                double strength = KNOCKBACK_STRENGTH * (1.0 - (dist / (RANGE + 1)));
                // The 0.6 floor means a target at distance 5 (1.8 × 1/6 = 0.3) still gets 0.6, and
                // corner targets past 6 blocks, whose push would be negative, also get 0.6.
                strength = Math.max(0.6, strength);
                // Sets the velocity outright, replacing any current motion, with a fixed upward
                // lift of 0.45.
                target.m_20334_(dir.f_82479_ * strength, 0.45, dir.f_82481_ * strength);
                // Marks the target so the server sends the new velocity to clients.
                target.f_19864_ = true;
                // A 40-tick effect at amplifier 0, applied to every target hit.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0));

                // Impact particles on target
                level.m_8767_(ParticleTypes.f_123755_,
                        target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
                        6, 0.3, 0.3, 0.3, 0.02);
            }

            // Central burst
            level.m_8767_(ParticleTypes.f_123745_,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    20, RANGE * 0.5, 0.2, RANGE * 0.5, 0.02);
            // The burst above spreads RANGE × 0.5 = 2.5 blocks on x and z around the player.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_215771_, SoundSource.PLAYERS, 0.6f, 1.4f);
        });
    }
}
