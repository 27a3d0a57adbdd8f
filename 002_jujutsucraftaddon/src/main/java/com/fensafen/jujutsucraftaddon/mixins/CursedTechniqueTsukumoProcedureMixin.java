/*
 * Intercepts CursedTechniqueTsukumoProcedure.execute at its head and maps the entity's persistent
 * "skill" values 922 to 929 to one addon procedure each. When a value matches, the original is
 * cancelled so that only that move runs. Each branch returns right after its call, so at most one
 * addon procedure runs per call. Any other value, or a null entity, leaves the callback untouched
 * and the original procedure proceeds.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaCannonballProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaStrikeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGravitationalCollapseProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGroundBreakerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoInfiniteMassProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMassPunchProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMasslessDashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoStarRageOverloadProcedure;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueTsukumoProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueTsukumoProcedure.class, priority = -10000)
public abstract class CursedTechniqueTsukumoProcedureMixin {
    @Inject(method = "execute", at = @At(value = "HEAD"), cancellable = true, remap = false)
    private static void jjku$extensionTsukumoMoves(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;
        // Matching uses exact double equality, so only whole values hit a branch. For example,
        // 922.0 runs TsukumoMassPunchProcedure, while 922.5 falls through to the original.
        double rawSkill = entity.getPersistentData().m_128459_("skill");
        // Extension moves 922-928
        if (rawSkill == 922d) {
            ci.cancel();
            TsukumoMassPunchProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 923d) {
            ci.cancel();
            TsukumoGroundBreakerProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 924d) {
            ci.cancel();
            TsukumoMasslessDashProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 925d) {
            ci.cancel();
            TsukumoGarudaStrikeProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 926d) {
            ci.cancel();
            TsukumoInfiniteMassProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 927d) {
            ci.cancel();
            TsukumoGravitationalCollapseProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 928d) {
            ci.cancel();
            TsukumoStarRageOverloadProcedure.execute(world, x, y, z, entity);
            return;
        }
        // Garuda Cannonball (929)
        if (rawSkill == 929d) {
            // 929 is the only id here with no counterpart in the OnPotionActiveTick3 dispatch.
            // This branch is therefore the only path in the document that reaches
            // TsukumoGarudaCannonballProcedure.
            ci.cancel();
            TsukumoGarudaCannonballProcedure.execute(world, x, y, z, entity);
            return;
        }
    }
}
