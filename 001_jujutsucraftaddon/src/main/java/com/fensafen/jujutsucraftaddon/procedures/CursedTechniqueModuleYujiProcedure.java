/*
 * Routes a Module Yuji skill press to the matching technique. When the module is active for the
 * entity, it reads the persistent "skill" number, subtracts 99900 and rounds the result to get a
 * slot, then dispatches on that slot. The blood and Slicing Exorcism slots first raise a
 * per-player use counter and sync it for that player, then run the base mod's procedure. The
 * Dismantle slots pass a variant index to the combo procedure.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;

import java.util.Objects;

import net.mcreator.jujutsucraft.procedures.DeepConcentrationItadoriProcedure;
import net.mcreator.jujutsucraft.procedures.SupernovaProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueFlowingRedScaleProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueSlicingExorcismProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CursedTechniqueModuleYujiProcedure {
	/*
	 * References:
	 *  Slot 8  : Jujutsucraft TechniqueFlowingRedScaleProcedure
	 *  Slot 9  : Jujutsucraft SupernovaProcedure
	 *  Slot 10 : Jujutsucraft TechniqueSlicingExorcismProcedure
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;

		if (!ModuleYujiAbilitySystem.isModuleYujiActive(entity))
			return;

		// A stored skill of 99908.0 gives slot 8, and 99908.4 also rounds to 8. Slots that match
		// no branch, including 3 and 17, end with no effect.
		double slot = Math.round(entity.getPersistentData().m_128459_("skill") - 99900.0);

		// Slot 3 is not handled here, do nothing
		if (slot == 3) {
			return;
		} else if (slot == 8) {
			// The counter is raised on each dispatch to slots 8 and 9 alike, before the technique
			// runs.
			incrementBloodTechniqueUse(entity);
			TechniqueFlowingRedScaleProcedure.execute(world, x, y, z, entity);
		} else if (slot == 9) {
			incrementBloodTechniqueUse(entity);
			SupernovaProcedure.execute(world, x, y, z, entity);
		} else if (slot == 10) { // Slicing Exorcism
			incrementSlicingExorcismUse(entity);
			TechniqueSlicingExorcismProcedure.execute(world, entity);
		} else if (slot == 13) { // Dismantle combo, variant 0
			SukunaDismantleComboProcedure.execute(world, x, y, z, entity, 0);
		} else if (slot == 14) { // Dismantle combo, variant 1
			SukunaDismantleComboProcedure.execute(world, x, y, z, entity, 1);
		} else if (slot == 15) { // Dismantle combo, variant 2
			SukunaDismantleComboProcedure.execute(world, x, y, z, entity, 2);
		} else if (slot == 16) { // Deep Concentration
			DeepConcentrationItadoriProcedure.execute(world, x, y, z, entity);
		} else if (slot == 17) { // Reserved
			return;
		}
	}

	// Slicing Exorcism use counter
	private static void incrementSlicingExorcismUse(Entity entity) {
		// Only server players have the counter; other entities still cast, but nothing is
		// recorded. requireNonNull throws if the capability field is null, and an absent
		// capability just skips the increment.
		if (entity instanceof ServerPlayer sp) {
			sp.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
				JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
				vars.YujiSlicingExorcismUses += 1.0;
				vars.syncPlayerVariables(sp);
			});
		}
	}

	// Blood technique use counter
	private static void incrementBloodTechniqueUse(Entity entity) {
		if (entity instanceof ServerPlayer sp) {
			sp.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
				JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
				vars.YujiPiercingBloodHits += 1.0;
				vars.syncPlayerVariables(sp);
			});
		}
	}
}
