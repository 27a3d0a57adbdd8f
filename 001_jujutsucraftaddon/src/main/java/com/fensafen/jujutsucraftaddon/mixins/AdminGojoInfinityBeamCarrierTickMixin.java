/*
 * Stops the per-tick flight logic of two projectile procedures once a beam source has been halted,
 * and pins it at its boundary instead. Two things are checked: a persistent-data flag and
 * AdminGojoStateManager, and either one can freeze the beam.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;

import net.mcreator.jujutsucraft.procedures.BulletCursePowerWhileBulletFlyingTickProcedure;
import net.mcreator.jujutsucraft.procedures.BulletFlameWhileBulletFlyingTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {BulletCursePowerWhileBulletFlyingTickProcedure.class, BulletFlameWhileBulletFlyingTickProcedure.class}, remap = false)
public abstract class AdminGojoInfinityBeamCarrierTickMixin {
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
   private static void jjku$suppressHeldBeamTick(LevelAccessor world, double x, double y, double z, Entity owner, Entity immediateSource, CallbackInfo callback) {
      // A null immediate source has nothing to inspect, so the original tick runs unchanged.
      if (immediateSource != null) {
         boolean canonicalStop = immediateSource.getPersistentData().m_128471_("jjku_admin_gojo_infinity_stopped");
         boolean managedStop = AdminGojoStateManager.shouldSuppressManagedBeamTick(immediateSource);
         if (canonicalStop || managedStop) {
            // The beam is locked before cancelling, so it is held in place on the same tick its
            // movement is skipped.
            AdminGojoStateManager.lockManagedBeamAtBoundary(immediateSource);
            callback.cancel();
         }
      }
   }
}
