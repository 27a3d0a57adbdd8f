/*
 * Routes a technique activation by the numeric "skill" code in the entity's persistent data. A set
 * of exact codes runs specific procedures, and every other value falls through to
 * CursedTechniqueItadoriProcedure. Codes 2108, 2109 and 2110 also raise a per-player usage counter
 * in the addon's player capability, then sync it, before the technique runs.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueItadoriProcedure;
import net.mcreator.jujutsucraft.procedures.DeepConcentrationItadoriProcedure;
import net.mcreator.jujutsucraft.procedures.SupernovaProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueFlowingRedScaleProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueSlicingExorcismProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CursedTechniqueModuleYujiProcedure {

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        
        // Compared with exact double equality, so 2103.5 or any unlisted code such as 2104–2107,
        // 2111 or 2112 reaches the default at the end.
        double rawSkill = entity.getPersistentData().m_128459_("skill");

        if (rawSkill == 2103.0) {
            DivergentProcedure.execute(world, x, y, z, entity);
            return;
        }

        if (rawSkill == 2108.0) {
            // Codes 2108 and 2109 both add to the same YujiPiercingBloodHits counter, and the
            // count rises before the technique runs, whatever it then does.
            incrementBloodTechniqueUse(entity);
            TechniqueFlowingRedScaleProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 2109.0) {
            incrementBloodTechniqueUse(entity);
            SupernovaProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 2110.0) {
            incrementSlicingExorcismUse(entity);
            TechniqueSlicingExorcismProcedure.execute(world, entity);
            return;
        }

        // Codes 2113, 2114 and 2115 select variants 0, 1 and 2 of the same combo.
        if (rawSkill == 2113.0) { SukunaDismantleComboProcedure.execute(world, x, y, z, entity, 0); return; }
        if (rawSkill == 2114.0) { SukunaDismantleComboProcedure.execute(world, x, y, z, entity, 1); return; }
        if (rawSkill == 2115.0) { SukunaDismantleComboProcedure.execute(world, x, y, z, entity, 2); return; }
        if (rawSkill == 2116.0) {
            DeepConcentrationItadoriProcedure.execute(world, x, y, z, entity);
            return;
        }
        if (rawSkill == 2117.0) {
            // Only a ServerPlayer starts the barrage; any other entity with code 2117 gets nothing
            // and still returns, skipping the default.
            if (entity instanceof ServerPlayer sp) {
                BlackFlashBarrageProcedure.execute(sp);
            }
            return;
        }

        // Default for every code not matched above.
        CursedTechniqueItadoriProcedure.execute(world, x, y, z, entity);
    }

    /**
     * Only ServerPlayers are counted; with no capability present the ifPresent body never runs,
     * while a null capability field makes requireNonNull throw.
     */
    private static void incrementSlicingExorcismUse(Entity entity) {
        if (entity instanceof ServerPlayer sp) {
            sp.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                vars.YujiSlicingExorcismUses = vars.YujiSlicingExorcismUses + 1d;
                vars.syncPlayerVariables(sp);
            });
        }
    }

    private static void incrementBloodTechniqueUse(Entity entity) {
        if (entity instanceof ServerPlayer sp) {
            sp.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
                vars.YujiPiercingBloodHits = vars.YujiPiercingBloodHits + 1d;
                vars.syncPlayerVariables(sp);
            });
        }
    }
}
