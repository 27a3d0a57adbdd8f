/*
 * Makes a custom technique the player's primary one through the base mod's selection procedure,
 * while keeping whatever was in the second slot.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.HashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectCustomTechniqueProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, HashMap guistate, double ctId) {
		if (entity == null)
			return;
		final double[] secondaryTechnique = {0};
		// Nothing changes when the unlock policy refuses the id.
		if (!CustomTechniqueUnlockPolicy.canUse(entity, ctId, true))
			return;
		// Slot two is saved first, then both slots are set to ctId with the second flag off, so
		// SelectedProcedure sees only this technique.
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			secondaryTechnique[0] = playerVariables.PlayerCurseTechnique2;
			playerVariables.PlayerCurseTechnique = ctId;
			playerVariables.PlayerCurseTechnique2 = ctId;
			playerVariables.SecondTechnique = false;
			playerVariables.syncPlayerVariables(entity);
		});
		SelectedProcedure.execute(world, x, y, z, entity);
		// After selection, the primary stays ctId and slot two gets its saved value back, or 0 if
		// the capability was absent. For the sacred technique id, the selection is preset to skill
		// 3 with cost 180, and the passive and physical-attack flags are turned off.
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.PlayerCurseTechnique = ctId;
			playerVariables.PlayerCurseTechnique2 = secondaryTechnique[0];
			playerVariables.SecondTechnique = false;
			if (Math.abs(ctId - SacredTechniqueProcedure.CT_ID) < 0.0001D) {
				playerVariables.SecondTechnique = false;
				playerVariables.PlayerSelectCurseTechnique = 3;
				playerVariables.PlayerSelectCurseTechniqueName = SacredTechniqueProcedure.resolveSkillName(3, false);
				playerVariables.PlayerSelectCurseTechniqueCost = 180;
				playerVariables.PlayerSelectCurseTechniqueCostOrgin = 180;
				playerVariables.PassiveTechnique = false;
				playerVariables.PhysicalAttack = false;
			}
			playerVariables.syncPlayerVariables(entity);
		});
	}
}
