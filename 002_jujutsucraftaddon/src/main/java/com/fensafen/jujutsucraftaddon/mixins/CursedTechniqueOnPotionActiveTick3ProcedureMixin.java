/*
 * Sits at the head of CursedTechniqueOnPotionActiveTick3Procedure.execute and dispatches on the
 * entity's persistent "skill" value. When a branch matches, it cancels the original and runs one
 * addon procedure. Checks run in a fixed order, and the first match wins: the Yuji module range
 * first, then the Wukong threshold, then exact ids for the Angel, Tsukumo and Nanami moves. Values
 * that match nothing, and null entities, leave the original procedure to run. The Tsukumo and
 * Nanami ids repeat the dispatch in the per-technique mixins in this document, except that 929 is
 * not handled here.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.procedures.AngelExtinguishmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AngelJacobLadderExecuteProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CursedTechniqueModuleYujiProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CursedTechniqueWukong;
import com.fensafen.jujutsucraftaddon.procedures.NanamiCollapseBarrageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiLineSegmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiOvertimeMaximumProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiOvertimeSlashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiRatioBreakProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiTenShadowBindProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaStrikeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGravitationalCollapseProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGroundBreakerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoInfiniteMassProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMassPunchProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMasslessDashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoStarRageOverloadProcedure;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTick3Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueOnPotionActiveTick3Procedure.class, priority = -10000)
public class CursedTechniqueOnPotionActiveTick3ProcedureMixin {
    @Inject(at = @At(value = "HEAD"), method = "execute", remap = false, cancellable = true)
    private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;
        double rawSkill = entity.getPersistentData().m_128459_("skill");
        // The raw value is shifted down by 2000 and rounded to the nearest whole number. For
        // example, 10000 gives 8000 and 9999.4 gives 7999. The result is used only for the Wukong
        // threshold.
        double skill = Math.round(rawSkill - 2000);
        // The range also needs the module_yuji flag. Without the flag, a value from 2100 to 2121
        // matches none of the later branches, so the original procedure runs.
        if (rawSkill >= 2100 && rawSkill <= 2121 && entity.getPersistentData().m_128471_("module_yuji")) {
            ci.cancel();
            CursedTechniqueModuleYujiProcedure.execute(world, x, y, z, entity);
            return;
        }
        // Because of the rounding, this matches raw values from 9999.5 upward. It therefore never
        // catches the Angel ids 9001 and 9002 below.
        if (skill >= 8000) {
            ci.cancel();
            CursedTechniqueWukong.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 9001d) {
            ci.cancel();
            // Unlike the other procedures here, this one takes only the world and the entity, so
            // no coordinates are passed.
            AngelJacobLadderExecuteProcedure.execute(world, entity);
            return;
        }
        if (rawSkill == 9002d) {
            ci.cancel();
            AngelExtinguishmentProcedure.execute(world, x, y, z, entity);
            return;
        }
        // Ids 922 to 928 and 1322 to 1327 map to the same procedures as in the dedicated Tsukumo
        // and Nanami technique mixins.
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
