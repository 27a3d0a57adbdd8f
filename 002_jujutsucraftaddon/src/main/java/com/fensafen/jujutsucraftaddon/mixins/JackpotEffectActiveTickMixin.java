/*
 * Replaces the body of JackpotOnEffectActiveTickProcedure.execute for a LivingEntity whose
 * m_6084_() is true. It reads the JACKPOT and ZONE amplifiers and runs
 * JackpotEffectStartedappliedProcedure unless ZONE is high enough relative to JACKPOT. It then
 * clears PRESS_M, adds REVERSE_CURSED_TECHNIQUE and spawns particles. Any other entity falls
 * through to the target's own body.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.JackpotEffectStartedappliedProcedure;
import net.mcreator.jujutsucraft.procedures.JackpotOnEffectActiveTickProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JackpotOnEffectActiveTickProcedure.class, priority = -10000)
public abstract class JackpotEffectActiveTickMixin {

    /**
     * Returns m_19564_() of the instance that m_21124_ gives for the effect, or 0 when that is
     * null; requireNonNull throws if the supplier yields null.
     */
    private static int effectAmplifier(LivingEntity entity, MobEffect effect) {
        MobEffectInstance instance = entity.m_21124_(Objects.requireNonNull(effect));
        return instance != null ? instance.m_19564_() : 0;
    }

    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void execute(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Both the instanceof check and m_6084_() must hold; otherwise ci is untouched and the
        // original procedure runs.
        if (entity instanceof LivingEntity livingEntity && entity.m_6084_()) {
            // Cancelling at HEAD skips the whole target body, so the steps below replace it.
            ci.cancel();

            double jackpot_level = 0;

            // An absent effect leaves the level at 0.
            if (livingEntity.m_21023_(Objects.requireNonNull((JujutsucraftModMobEffects.JACKPOT.get())))) {
                jackpot_level = effectAmplifier(livingEntity, JujutsucraftModMobEffects.JACKPOT.get());
            }

            double zone_level = 0;

            if (livingEntity.m_21023_(Objects.requireNonNull((JujutsucraftModMobEffects.ZONE.get())))) {
                zone_level = effectAmplifier(livingEntity, JujutsucraftModMobEffects.ZONE.get());
            }

            // Example: JACKPOT amplifier 1 and ZONE amplifier 5 give 5 >= 5, so the procedure is
            // skipped; with ZONE 3 and no JACKPOT, 3 >= 4 fails and it runs.
            if (!(zone_level >= (4 + jackpot_level))) {
                JackpotEffectStartedappliedProcedure.execute(world, entity);
            }
            // The PRESS_M flag is reset on each pass through this branch.
            entity.getPersistentData().m_128379_("PRESS_M", false);
            // The effect lasts 2 ticks at amplifier 9, with the ambient and visible flags both
            // false, and is added only when m_5776_() is false.
            if (!livingEntity.m_9236_().m_5776_())
                livingEntity.m_7292_(new MobEffectInstance(Objects.requireNonNull((JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())), 2, 9, false, false));
            // Only on a ServerLevel: two green particles at a quarter of the height, spread by a
            // quarter of width and height, speed 0.5.
            if (world instanceof ServerLevel _level) {
                _level.m_8767_(Objects.requireNonNull((JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get())), entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.25, entity.m_20189_(), 2, entity.m_20205_() * 0.25, entity.m_20206_() * 0.25, entity.m_20205_() * 0.25, 0.5);
                // About one call in five also sends one particle at three-quarter height, spread
                // twice the width.
                if (Math.random() < 0.2)
                    _level.m_8767_(Objects.requireNonNull((ParticleTypes.f_123758_)), entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.75, entity.m_20189_(), 1, entity.m_20205_() * 2, entity.m_20206_() * 1, entity.m_20205_() * 2, 0.5);
            }
        }
    }
}
