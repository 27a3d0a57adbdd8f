/*
 * Adjusts the technique-slot availability test with two head hooks on the same procedure. One hook
 * gates slot 20 on the domain-expansion check from AdvancementHelper. The other forces specific
 * slots open for certain trait and technique combinations read from both mods' player
 * capabilities. A set return value ends the call with that value; otherwise the original procedure
 * decides.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({ChangeTechniqueTestProcedure.class})
public class ChangeTechniqueTestProcedureMixin {
   @Inject(method = "execute", remap = false, cancellable = true, at = @At("HEAD"))
   private static void jjku$gateDomainSlotStrict(LevelAccessor world, double x, double y, double z, Entity entity, double p_skill1, double p_selectNumber, CallbackInfoReturnable<Boolean> cir) {
      if (entity != null) {
         // Slot 20 without domain access returns true and skips the original; with access, only a
         // creative bypass forces false, and everyone else gets the original result.
         if (p_selectNumber == 20.0D) {
            if (!AdvancementHelper.canUseDomainExpansion(entity)) {
               cir.setReturnValue(true);
            } else {
               if (AdvancementHelper.isCreativeBypass(entity)) {
                  cir.setReturnValue(false);
               }

            }
         }
      }
   }

   @Inject(method = "execute", remap = false, cancellable = true, at = @At("HEAD"))
   private static void jjku$allowTraitMoves(LevelAccessor world, double x, double y, double z, Entity entity, double p_skill1, double p_selectNumber, CallbackInfoReturnable<Boolean> cir) {
      if (entity != null) {
         // A missing capability falls back to a freshly built variables object, so its default
         // field values apply.
         JujutsucraftaddonModVariables.PlayerVariables addonVars = (JujutsucraftaddonModVariables.PlayerVariables)entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
         if (p_selectNumber == 18.0D && addonVars.TraitCursedQueen) {
            cir.setReturnValue(false);
         } else {
            JujutsucraftModVariables.PlayerVariables jjcVars = (JujutsucraftModVariables.PlayerVariables)entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
            // The match checks the passed skill and both stored techniques, so 28 or 78 in any of
            // the three counts.
            boolean isAngel = p_skill1 == 28.0D || p_skill1 == 78.0D || jjcVars.PlayerCurseTechnique == 28.0D || jjcVars.PlayerCurseTechnique == 78.0D || jjcVars.PlayerCurseTechnique2 == 28.0D || jjcVars.PlayerCurseTechnique2 == 78.0D;
            if (isAngel && (p_selectNumber == 15.0D || p_selectNumber == 20.0D)) {
               cir.setReturnValue(false);
            } else if (addonVars.InfusedDomain && isAngel && (p_selectNumber == 5.0D || p_selectNumber == 6.0D)) {
               cir.setReturnValue(false);
            } else {
               boolean isTsukumo = p_skill1 == 9.0D || jjcVars.PlayerCurseTechnique == 9.0D || jjcVars.PlayerCurseTechnique2 == 9.0D;
               // Example: with stored technique 9, InfusedDomain set and slot 25, the result is
               // false; slot 21 or 30 falls through to the original check.
               if (addonVars.InfusedDomain && isTsukumo && p_selectNumber >= 22.0D && p_selectNumber <= 29.0D) {
                  cir.setReturnValue(false);
               }

            }
         }
      }
   }
}
