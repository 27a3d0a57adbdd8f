/*
 * Takes over domain-expansion expiry for wind bosses, so the base expiry procedure never runs for
 * them and the boss closes its own arena instead.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.entity.boss.AbstractWindBossEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {DomainExpansionEffectExpiresProcedure.class}, priority = 1000010)
public abstract class BossDomainExpiryBridgeMixin {
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void bossArena(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      if (entity instanceof AbstractWindBossEntity boss) {
         // The boss domain is closed only on the server, and only once the domain effect is
         // actually gone; a reapplied effect leaves it open.
         if (!world.m_5776_() && !boss.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            boss.closeBossDomain();
         }

         // Cancelling on both sides keeps the base expiry away from bosses, while other entities
         // fall through untouched.
         ci.cancel();
      }
   }
}
