/*
 * Intercepts CursedTechniqueNanamiProcedure.execute at its head and routes the entity's persistent
 * "skill" values 1322 to 1327 to one addon procedure each. When a value matches, the original is
 * cancelled so that only the addon move runs. Any other value, or a null entity, leaves the
 * callback untouched and the original procedure handles it. The priority of -10000 sets this
 * injector's order relative to other mixins on the same class.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.procedures.NanamiCollapseBarrageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiLineSegmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiOvertimeMaximumProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiOvertimeSlashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiRatioBreakProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiTenShadowBindProcedure;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueNanamiProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueNanamiProcedure.class, priority = -10000)
public abstract class CursedTechniqueNanamiProcedureMixin {
    @Inject(method = "execute", at = @At(value = "HEAD"), cancellable = true, remap = false)
    private static void jjku$extensionNanamiMoves(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;
        // The value is compared by exact double equality, so a stored 1322.5 matches no branch and
        // the original procedure runs.
        double rawSkill = entity.getPersistentData().m_128459_("skill");
        // Each branch returns right after its call, so at most one addon procedure runs per call.
        if (rawSkill == 1322d) {
            ci.cancel();
            NanamiLineSegmentProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 1323d) {
            ci.cancel();
            NanamiRatioBreakProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 1324d) {
            ci.cancel();
            NanamiOvertimeSlashProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 1325d) {
            ci.cancel();
            NanamiTenShadowBindProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 1326d) {
            ci.cancel();
            NanamiCollapseBarrageProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 1327d) {
            ci.cancel();
            NanamiOvertimeMaximumProcedure.execute(world, x, y, z, entity);
            return;
        }
    }
}
