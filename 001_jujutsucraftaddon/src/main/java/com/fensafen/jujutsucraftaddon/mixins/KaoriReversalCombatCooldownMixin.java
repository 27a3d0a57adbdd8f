/*
 * Adds a combat cooldown each time SkillAntiGravityReversedProcedure.execute returns, after the
 * original procedure has fully run. Null inputs, a world passing the m_5776_ check, and non-living
 * entities get nothing. The existing-effect check keeps a running cooldown untouched.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SkillAntiGravityReversedProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies COOLDOWN_TIME_COMBAT (4s) after the reversal procedure returns,
 * unless the entity already has it.
 */
@Mixin(
    value = SkillAntiGravityReversedProcedure.class,
    priority = -10000
)
public abstract class KaoriReversalCombatCooldownMixin {
    /**
     * Not cancellable: it only adds an effect and fires at each return point of execute.
     */
    @Inject(at = { @At("RETURN") }, method = { "execute" }, remap = false)
    private static void jjku$applyCombatCooldownAfterReversal(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || world == null || world.m_5776_()) {
            return;
        }
        if (!(entity instanceof LivingEntity le)) {
            return;
        }
        // An existing COOLDOWN_TIME_COMBAT keeps its remaining time; it is neither extended nor
        // reset.
        if (le.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) {
            return;
        }
        // 80 ticks is the 4 seconds named above at 20 ticks per second.
        le.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
                80, 0, false, false));
    }
}
