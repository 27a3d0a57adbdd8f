/*
 * Sets the base mod's primary technique to ZEUS_CT_ID, then runs the shared selection procedure; a
 * null entity is ignored.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.HashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SelectedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectZeusProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, HashMap guistate) {
		if (entity == null)
			return;
		final double capturedValue = ZeusTechniqueProcedure.ZEUS_CT_ID;
		// Written and synced before SelectedProcedure, so that procedure reads the new primary
		// value.
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.PlayerCurseTechnique = capturedValue;
			playerVariables.syncPlayerVariables(entity);
		});
		SelectedProcedure.execute(world, x, y, z, entity);
	}
}
