/*
 * On release of the technique key, before the base procedure runs, stops the addon's held
 * projection and Jinichi skills; this hook cannot cancel, so the original release logic always
 * follows. Each stop fires on either the selected name or a persistent marker, so a skill still
 * running after the selection changed is ended too.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.JinichiRantaExtensionHelper;
import com.fensafen.jujutsucraftaddon.util.ProjectionSorceryHelper;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyStartTechniqueOnKeyReleasedProcedure.class, priority = -10000)
public abstract class KeyStartTechniqueOnKeyReleasedProcedureMixin {

   @Inject(method = "execute", at = @At("HEAD"), remap = false)
   private static void jjku$stopProjectionRunOnRelease(Entity entity, CallbackInfo ci) {
      if (entity == null) return;

      JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables());

      String selected = jjcVars.PlayerSelectCurseTechniqueName == null
              ? ""
              : jjcVars.PlayerSelectCurseTechniqueName;

      // Formatting codes are stripped as in the key-press hook, so coloured names still match.
      String stripped = selected.replaceAll("\u00A7.", "");

      if (stripped.contains("Limitless Acceleration")
              || entity.getPersistentData().m_128451_("JJKU_ProjectionMaxTicks") > 0) {
         ProjectionSorceryHelper.stopLimitlessAcceleration(entity);
      }

      // The release helper takes a LivingEntity and its level, so other entity types skip it.
      if (entity instanceof LivingEntity living
              && (stripped.contains("Nuclear Fist Machinegun")
              || entity.getPersistentData().m_128471_("JJKU_JinichiMaxChargeActive"))) {
         JinichiRantaExtensionHelper.releaseJinichiMaximum(living.m_9236_(), living);
      }
   }
}
