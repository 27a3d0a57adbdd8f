/*
 * Keeps the ShadowGuard trade-off in force for as long as it is called each tick. It tops up
 * Resistance II and Slowness III with five-tick durations and adds ambient shadow particles every
 * third tick. Because both effects last only five ticks, they fade shortly after the calls stop,
 * without any explicit removal.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Runs every tick while ShadowGuard is active.
 * Grants Resistance II so player takes reduced damage while guarding.
 */
public class ShadowGuardTickProcedure {

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        if (world.m_5776_())
            return;

        if (entity instanceof LivingEntity living) {
            // Resistance II while active
            var existing = living.m_21124_(MobEffects.f_19606_);
            // Reapplies only when Resistance is absent or weaker than amplifier 1, so a stronger
            // Resistance from elsewhere is left alone.
            if (existing == null || existing.m_19564_() < 1)
                living.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, 5, 1, false, false));

            // Walk slowdown (Slowness III) while guarding
            var slow = living.m_21124_(MobEffects.f_19597_);
            // Same pattern at amplifier 2 (Slowness III): refreshed only when missing or below
            // that level.
            if (slow == null || slow.m_19564_() < 2)
                living.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_, 5, 2, false, false));

            // Ambient shadow particles
            if (entity.f_19797_ % 3 == 0) {
                // Emission is throttled by the entity's tick counter: of counts 9, 10, 11 and 12,
                // only 9 and 12 emit.
                if (world instanceof ServerLevel level) {
                    double x = entity.m_20185_();
                    double y = entity.m_20186_() + 0.5;
                    double z = entity.m_20189_();
                    level.m_8767_(ParticleTypes.f_123755_, x, y, z, 4, 0.5, 0.2, 0.5, 0.01);
                    level.m_8767_(ParticleTypes.f_123746_, x, y + 0.5, z, 2, 0.4, 0.5, 0.4, 0.02);
                    level.m_8767_(ParticleTypes.f_123765_, x, y + 1.0, z, 3, 0.3, 0.3, 0.3, 0.01);
                }
            }
        }
    }
}
