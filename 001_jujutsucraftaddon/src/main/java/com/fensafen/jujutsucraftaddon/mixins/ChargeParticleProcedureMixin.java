/*
 * Replaces the charge-particle effect for players in mode 10 with the addon's own cursed-energy
 * particles, sent from the server around the player's body.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
   value = {ChargeParticleProcedure.class},
   priority = -10000
)
public abstract class ChargeParticleProcedureMixin {
   @Inject(
      at = {@At("HEAD")},
      method = {"execute"},
      remap = false,
      cancellable = true
   )
   private static void jjkur$ceColorChargeAura(LevelAccessor world, Entity entity, double mode, CallbackInfo ci) {
      if (mode == 10.0D && entity instanceof Player) {
         // On the client the hook returns without cancelling, so the original procedure still runs
         // there.
         if (!(world instanceof ServerLevel)) {
            return;
         }

         ServerLevel level = (ServerLevel)world;
         double size = ReturnEntitySizeProcedure.execute(entity);
         level.m_8767_(JujutsucraftaddonModParticleTypes.CE_SMOKE.get(), entity.m_20185_(), entity.m_20186_() + (double)entity.m_20206_() * 0.5D, entity.m_20189_(), 2, (double)entity.m_20205_() * 0.85D, (double)entity.m_20206_() * 0.6D, (double)entity.m_20205_() * 0.85D, 0.0D);
         // The aura count is twice the entity size with a floor of 2: size 3 gives 6 particles,
         // size 0.5 gives 2. All bursts centre at half height, spread by width and height, with
         // zero speed.
         level.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_ENERGY_AURA.get(), entity.m_20185_(), entity.m_20186_() + (double)entity.m_20206_() * 0.5D, entity.m_20189_(), (int)Math.max(2.0D, 2.0D * size), (double)entity.m_20205_() * 0.8D, (double)entity.m_20206_() * 0.6D, (double)entity.m_20205_() * 0.8D, 0.0D);
         // nextInt(3) is 0 on about one call in three, which adds a single lightning particle.
         if (level.m_213780_().m_188503_(3) == 0) {
            level.m_8767_(JujutsucraftaddonModParticleTypes.CE_LIGHTNING.get(), entity.m_20185_(), entity.m_20186_() + (double)entity.m_20206_() * 0.5D, entity.m_20189_(), 1, (double)entity.m_20205_() * 0.7D, (double)entity.m_20206_() * 0.65D, (double)entity.m_20205_() * 0.7D, 0.0D);
         }

         // Cancelling after the server bursts means the original particles are not added for this
         // mode; other modes and non-players run the original.
         ci.cancel();
      }
   }
}
