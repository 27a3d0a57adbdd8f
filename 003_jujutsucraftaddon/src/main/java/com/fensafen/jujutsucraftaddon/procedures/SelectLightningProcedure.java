/*
 * Sets the addon's Element variable to "Lightning" and syncs it when the entity has the
 * capability; a null entity is ignored.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.entity.Entity;

public class SelectLightningProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		final String capturedValue = "Lightning";
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.Element = capturedValue;
			playerVariables.syncPlayerVariables(entity);
		});
	}
}
