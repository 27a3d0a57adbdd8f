/*
 * Runs Read1Procedure once when the save1 flag is set, then clears the flag and syncs, so later
 * calls do nothing until save1 is set again.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class Execute1Procedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// A missing capability falls back to a fresh PlayerVariables, whose save1 default decides
		// this branch.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).save1) {
			Read1Procedure.execute(entity);
			{
				final boolean _value = false;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.save1 = _value;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
