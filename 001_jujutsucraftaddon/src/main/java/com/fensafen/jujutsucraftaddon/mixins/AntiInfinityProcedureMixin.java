/*
 * Makes the anti-infinity test pass for any living entity whose main-hand item is the inverted
 * spear chain.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.mcreator.jujutsucraft.procedures.AntiInfinityProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {AntiInfinityProcedure.class}, remap = false)
public abstract class AntiInfinityProcedureMixin {
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void jujutsucraftaddon$recognizeInvertedSpearChain(Entity entity, CallbackInfoReturnable<Boolean> cir) {
      // Non-living entities and other held items fall through, leaving the original procedure to
      // decide; only a match forces the result to true and skips it.
      if (entity instanceof LivingEntity living
         && living.m_21205_().m_150930_(JujutsucraftaddonModItems.INVERTED_SPEAR_CHAIN.get())) {
         cir.setReturnValue(true);
      }
   }
}
