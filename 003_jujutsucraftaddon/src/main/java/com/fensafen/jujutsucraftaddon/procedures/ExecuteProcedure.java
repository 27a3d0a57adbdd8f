/*
 * Runs ReadProcedure once when the save flag is set, then clears the flag and syncs, so repeated
 * calls only read again after save is set anew.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ExecuteProcedure {
	/** The form the Yuta storage menu calls; the level is not needed. */
	public static void execute(LevelAccessor world, Entity entity) {
		execute(entity);
	}

	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// If the capability is missing, orElse supplies a fresh PlayerVariables for the check and
		// ifPresent skips the reset.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).save) {
			ReadProcedure.execute(entity);
			{
				final boolean _value = false;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.save = _value;
					capability.syncPlayerVariables(entity);
				});
			}
		}
	}
}
