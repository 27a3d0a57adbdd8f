package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Megumi Shadow Garden — area debuff + particle AoE that lasts several seconds.
 * Instead of needing the actual model, we use a particle ring giving
 * the "domain garden" look.
 * Applies Weakness to nearby entities over ~10 seconds.
 */
public class MegumiShadowGardenProcedure {

    /**
     * Strength lasts 200 ticks, matching the ten pulses queued at 0, 20, ..., 180.
     */
    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level))
            return;

        double cx = player.m_20185_(), cy = player.m_20186_(), cz = player.m_20189_();

        // Apply buff to player: Strength during duration
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 1, false, false));

        // Persistent weakness on enemies — reapply each second for 10 seconds
        for (int pulse = 0; pulse < 10; pulse++) {
            // Pulses do not check whether the player is alive. Targets are found around the
            // player's current position, but the ring stays at the cast point.
            JujutsucraftaddonMod.queueServerWork(pulse * 20, () -> {
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(5.0),
                        e -> e != player && e.m_6084_());

                for (LivingEntity target : targets) {
                    double dist = target.m_20270_(player);
                    // The search box reaches past 5 blocks at its corners, and this trims it to a
                    // 5-block radius.
                    if (dist <= 5.0) {
                        // The 40-tick Weakness outlasts the 20-tick gap, so it stays on while a
                        // target remains inside. After the last pulse it runs to tick 220.
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, false));
                    }
                }

                // Particle ring at the starting position (garden look)
                for (int i = 0; i < 12; i++) {
                    // Twelve ring points sit 30 degrees apart at radius 5.
                    double angle = (Math.PI * 2 / 12) * i;
                    double px = cx + Math.cos(angle) * 5.0;
                    double pz = cz + Math.sin(angle) * 5.0;
                    level.m_8767_(ParticleTypes.f_123755_, px, cy + 0.1, pz, 2, 0.2, 0.05, 0.2, 0.01);
                }
            });
        }
    }
}
