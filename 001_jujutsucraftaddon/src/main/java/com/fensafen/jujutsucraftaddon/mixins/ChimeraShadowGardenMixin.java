/*
 * Blocks Chimera Shadow Garden for server players who fail the domain-expansion check from
 * AdvancementHelper, and logs each refusal to the addon's audit log.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;

import net.mcreator.jujutsucraft.procedures.ChimeraShadowGardenProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
   value = {ChimeraShadowGardenProcedure.class},
   priority = -10000
)
public abstract class ChimeraShadowGardenMixin {
   private static final int DOMAIN_EFFECT_DURATION_TICKS = 220;

   @Inject(
      at = {@At("HEAD")},
      method = {"execute"},
      remap = false,
      cancellable = true
   )
   private static void jjku$gate(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      // Null entities, non-players and players not in a server level all return early, so the
      // original procedure runs for them.
      if (entity == null) {
         return;
      }

      if (entity instanceof ServerPlayer sp) {
         if (!(sp.m_9236_() instanceof ServerLevel)) {
            return;
         }

         // Players allowed by the advancement check pass through without a log entry.
         if (AdvancementHelper.canUseDomainExpansion(sp)) {
            return;
         }

         // The refusal is recorded under the security category before cancelling, so the domain
         // never starts for that player.
         JjkuAuditLog.log(JjkuAuditLog.Category.SECURITY, sp, "MEGUMI_DE_DENIED", "no mastery_domain_expansion advancement (Chimera Shadow Garden)");
         ci.cancel();
      } else {
         return;
      }
   }

   @Inject(
      at = {@At("TAIL")},
      method = {"execute"},
      remap = false
   )
   private static void jjku$tagDomainExpansion(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
   }
}
