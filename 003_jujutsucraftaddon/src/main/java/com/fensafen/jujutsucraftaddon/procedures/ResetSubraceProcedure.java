/*
 * Sets the addon Subrace player variable to an empty string and syncs it; there is no null check
 * here, so callers must pass a non-null entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class ResetSubraceProcedure {
	public static void execute(Entity entity) {
		{
			String _setval = "";
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Subrace = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
