/*
 * Keeps targets that AdminGojoTwoStagePurpleProcedure marks as protected out of the shared
 * attack-eligibility check, so those entities are reported as not attackable.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.procedures.AdminGojoTwoStagePurpleProcedure;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {LogicAttackProcedure.class}, priority = 10000)
public abstract class AdminGojoPurpleLogicAttackMixin {
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void jjku$protectAdminPurpleTargets(LevelAccessor world, Entity entity, Entity entityiterator, CallbackInfoReturnable<Boolean> cir) {
      // Setting a return value on this cancellable callback ends the call with false; unprotected
      // pairs fall through to the original check.
      if (AdminGojoTwoStagePurpleProcedure.isProtectedPurpleTarget(world, entity, entityiterator)) {
         cir.setReturnValue(false);
      }
   }
}
