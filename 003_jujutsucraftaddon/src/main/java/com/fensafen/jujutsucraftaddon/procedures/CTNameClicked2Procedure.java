/*
 * Resets the player's KenjakuCT2 value to 0 and syncs it; entities without the player-variables
 * capability are left unchanged.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class CTNameClicked2Procedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			final double _setval = 0;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.KenjakuCT2 = _setval;
				capability.syncPlayerVariables(entity);
			});
		}
	}
}
