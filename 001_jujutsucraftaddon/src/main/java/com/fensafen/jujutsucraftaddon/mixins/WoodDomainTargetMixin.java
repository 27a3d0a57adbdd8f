/*
 * Lets WoodDomainTechnique override the yes/no result of LogicAttackProcedure and
 * LogicBetrayalProcedure after they finish. The native result is passed in. A null answer keeps
 * it, and a non-null answer replaces it.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.LogicBetrayalProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({LogicAttackProcedure.class, LogicBetrayalProcedure.class})
public abstract class WoodDomainTargetMixin {
    @Inject(method = "execute",
            at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void wood$target(LevelAccessor world, Entity source, Entity target, CallbackInfoReturnable<Boolean> ci) {
        // Running at RETURN means the native decision is computed first, so nativeTarget receives
        // it alongside the source and target.
        Boolean allowed = WoodDomainTechnique.nativeTarget(source, target, ci.getReturnValue());
        if (allowed != null) ci.setReturnValue(allowed);
    }
}
