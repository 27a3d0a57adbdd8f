/*
 * Sets the player's Profession string to a fixed value through the addon's player variables
 * capability.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ProfessionSageProcedure {
	/**
	 * Profession chooser: writes the profession "Sage" and syncs it.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		String _setval = "Sage";
		// ifPresent skips entities that lack the capability, and the sync sends the new Profession
		// to the client.
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Profession = _setval;
			capability.syncPlayerVariables(entity);
		});
	}
}
